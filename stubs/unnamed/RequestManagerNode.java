// Stand-in for Glide 4's RequestManagerTreeNode under the app's name (outside image library). The
// generated request manager (WaRequestManager) takes one; this loader keeps no manager tree, so it
// has no members the code calls.
package unnamed;

public final class RequestManagerNode {
}
