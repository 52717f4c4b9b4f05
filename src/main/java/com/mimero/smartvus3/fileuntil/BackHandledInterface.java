/*
 * Lets a fragment tell its hosting activity it is now in front.
 */
package com.mimero.smartvus3.fileuntil;

import android.app.Fragment;

public interface BackHandledInterface {

	public abstract void setSelectedFragment(Fragment fragment);
	
}
