package com.telleza.app.key;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Representação de uma chave associada a uma classe.
 */
public class Key {

    private Class<?> ownerClass;

    private Map<Class<?>, Set<Long>> idsByClass = new HashMap<>();

    /**
     * Construtor.
     *
     * @param instance instância cuja classe é a dona da chave
     */
    private Key(Object instance) {
        this.ownerClass = instance.getClass();
    }

    /**
     * Cria uma chave para a classe de 'instance'.
     *
     * @param instance instância cuja classe é a dona da chave
     * @return nova instância de 'Key'
     */
    public static Key of(Object instance) {
        return new Key(instance);
    }

    /**
     * Adiciona uma classe a pk com uma referência 'nula'.
     *
     * @param clazz classe a ser adicionada
     * @return esta instância de 'Key'
     */
    public Key addClass(Class<?> clazz) {
        // A null id stands for the class as a whole. KeyRegistry.unregisterClass matches keys only
        // by that null.
        add(clazz, null);

        return this;
    }

    /**
     * Adiciona uma classe com alguma referência específica 'pk'.
     *
     * @param clazz classe a ser adicionada
     * @param id    referência para o 'clazz'
     * @return esta instância de 'Key'
     */
    public Key add(Class<?> clazz, Long id) {
        if(!idsByClass.containsKey(clazz)) {
            idsByClass.put(clazz, new HashSet<Long>());
        }

        // Ids per class form a set, so adding the same id twice leaves the key unchanged.
        idsByClass.get(clazz).add(id);

        return this;
    }

    /**
     * Retorna o mapeamento para classes e referências que esta classe está monitorando.
     *
     * @return mapeamento para classes e referências que esta classe está monitorando.
     */
    Map<Class<?>, Set<Long>> getIdsByClass() {
        // Returns the live map, not a copy.
        return idsByClass;
    }

    @Override
    public boolean equals(Object o) {
        boolean equals = this == o;

        if(!equals && o != null && getClass() == o.getClass()) {
            Key that = (Key) o;

            equals = this.ownerClass.equals(that.ownerClass) && this.idsByClass.equals(that.idsByClass);
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // The hash depends on the mutable id map. Adding to a key after it is stored in a HashSet
        // changes its hash, and lookups in that set stop finding it.
        int hashCode = ownerClass.hashCode();
        hashCode = 31 * hashCode + idsByClass.hashCode();

        return hashCode;
    }

}
