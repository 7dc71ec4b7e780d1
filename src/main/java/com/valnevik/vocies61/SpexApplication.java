/*
 * Application class that hands its onCreate and startGame(Activity) to native methods, listing
 * them with their JNI signatures in __md_methods. MainActivity reaches startGame through
 * reflection.
 */
package com.valnevik.vocies61;

import mono.MonoPackageManager;

public class SpexApplication extends android.support.multidex.MultiDexApplication implements mono.android.IGCUserPeer {
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"n_StartGame:(Landroid/app/Activity;)V:__export__\n" +
			"";
	}
	public SpexApplication () {
		// The context is handed over in the constructor, before onCreate runs.
		MonoPackageManager.setContext (this);
	}
	public void onCreate () {
		n_onCreate ();
	}
	private native void n_onCreate ();
	public void startGame (android.app.Activity p0)
	{
		n_StartGame (p0);
	}
	private native void n_StartGame (android.app.Activity p0);
	/**
	 * Created lazily; it keeps the added objects referenced from Java until
	 * monodroidClearReferences empties it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
