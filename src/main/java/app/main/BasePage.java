package app.main;

import android.os.Bundle;

/**
 * Base class for the pages registered in {@link MainTabs}.
 * All callbacks are no-ops by default.
 */
public abstract class BasePage extends BaseFragment
{
    public void applyRestoredState(Bundle state) {
    }
    
    public void writeState(Bundle state) {
    }
    
    public String getTitle() {
        // Returns null unless a page overrides it, so callers must handle a null title.
        return null;
    }
    
    public boolean isBackEnabled() {
        // Returns false unless a page overrides it.
        return false;
    }
    
    public void onTagChanged(String tag) {

    }
    
    public void onQueryChanged(String query){

    }
    
    public void onConfirmed(){

    }
    
    public void onCancelled(){

    }

    public void onActivated() {

    }

    public void onDeactivated() {

    }
    
    public void onPageLoaded() {

    }
    
    public void onRefresh() {

    }
}
