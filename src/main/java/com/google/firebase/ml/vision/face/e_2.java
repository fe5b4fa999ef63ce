/*
 * Declares an empty, final, package-private class; it holds no state and no code.
 */
package com.google.firebase.ml.vision.face;

final class e_2 {
}
