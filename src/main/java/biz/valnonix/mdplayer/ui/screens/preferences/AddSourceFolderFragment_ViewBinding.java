/*
 * Assigns the list RecyclerView found in the given root view to the fragment's mContentView.
 * unbind clears that field and the stored target, so calling unbind a second time throws
 * IllegalStateException.
 */
package biz.valnonix.mdplayer.ui.screens.preferences;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AddSourceFolderFragment_ViewBinding implements Unbinder {
    private AddSourceFolderFragment target;

    public AddSourceFolderFragment_ViewBinding( AddSourceFolderFragment target, View source ) {
        this.target = target;

        target.mContentView = Utils.findRequiredViewAsType( source, android.R.id.list, "field 'mContentView'", RecyclerView.class );
    }

    @Override
    public void unbind() {
        AddSourceFolderFragment target = this.target;
        if ( target == null ) throw new IllegalStateException( "Bindings already cleared." );
        this.target = null;

        target.mContentView = null;
    }
}
