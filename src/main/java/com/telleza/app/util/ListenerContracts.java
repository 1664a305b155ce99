package com.telleza.app.util;

import android.view.View;
import android.widget.CheckBox;

/**
 * Listeners that bind view actions to the position of the related item
 */
public class ListenerContracts {

    /**
     * Receives both the view of the event and the associated model item position
     */
    public interface ItemActionListener {
        public void onItemClick( View view, int pos );

        public void onItemLongClick( View view, int pos );
    }

    public interface CheckedChangeListener {
        public void onCheckedChanged( CheckBox checkBox, int pos );
    }

    public interface ViewClickListener {
        public void onViewClick( View view, int pos );
    }
}
