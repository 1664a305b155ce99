package com.telleza.app.key;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Holds the keys that providers registered. Keys are compared by owner class and by their full id
 * map.
 */
public class KeyRegistry {

    private static KeyRegistry instance;

    private Set<Key> keys = new HashSet<>();

    /**
     * Obter referência para o singleton 'KeyRegistry'.
     *
     * @return referência para o singleton 'KeyRegistry'.
     */
    public static KeyRegistry getInstance() {
        // The instance is created on the first call and reused after that.
        if(instance == null) {
            instance = new KeyRegistry();
        }

        return instance;
    }

    /**
     * Registra chaves requiridas por uma classe.
     *
     * @param keyProvider classe que fornece as chaves para o registro
     */
    public void register(KeyProvider keyProvider) {
        Key key = keyProvider.buildKey();
        // An equal key already present is not stored twice.
        keys.add(key);
    }

    /**
     * Verifica se a classe já está registrada com as chaves requeridas.
     *
     * @param keyProvider classe que fornece as chaves para a verificação
     * @return {@code true} se a classe já está registrada. {@code false} caso contrário.
     */
    public boolean isRegistered(KeyProvider keyProvider) {
        Key key = keyProvider.buildKey();
        return keys.contains(key);
    }

    /**
     * Apaga todas os requerimentos de chave de uma classe específica.
     *
     * @param clazz classe p/ ser deletada
     */
    public void unregisterClass(Class<?> clazz) {
        // Removes only keys that hold a null id for the class. Keys that list specific ids for it
        // are kept.
        unregister(clazz, null);
    }

    /**
     * Apaga todos os requerimentos de chave de um objeto de uma classe específica.
     *
     * @param clazz classe da qual queremos remover a chave
     * @param id    referência pk para o 'clazz'.
     */
    public void unregister(Class<?> clazz, Long id) {
        Iterator<Key> it = keys.iterator();

        while(it.hasNext()) {
            Key key = it.next();

            // A key is dropped when any of its classes lists this id. Other classes in that key do
            // not protect it.
            if(key.getIdsByClass().containsKey(clazz)) {
                Set<Long> foreignKeys = key.getIdsByClass().get(clazz);
                if(foreignKeys.contains(id)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Remove todas as chaves armazenadas.
     */
    public void clear() {
        keys.clear();
    }

}
