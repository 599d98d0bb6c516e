// Stand-in for Glide 4's Lifecycle under the app's name (outside image library). The generated
// request manager (WaRequestManager) takes one; this loader cancels requests through
// ImageRequestManager.clear instead, so it has no members the code calls.
package unnamed;

public final class RequestLifecycle {
}
