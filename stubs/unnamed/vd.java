// Stand-in for Glide 4's RequestOptions under its obfuscated name (outside image library); the same
// thing as RequestOptions, whose chains here return vd.
package unnamed;

public class vd extends RequestOptions<vd> {
}
