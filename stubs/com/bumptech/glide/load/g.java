// Stand-in for Glide 4's com.bumptech.glide.load.Key under its obfuscated name (outside image
// library): a signature that tells apart cached results of the same model. ImageSignature is the
// same thing under the app's name.
package com.bumptech.glide.load;

public interface g {
}
