// Stand-in for the .NET for Android runtime's mono.android.IGCUserPeer (the host, not part of
// this project): what the runtime calls on a Java peer of a managed object.
package mono.android;

public interface IGCUserPeer
{
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
