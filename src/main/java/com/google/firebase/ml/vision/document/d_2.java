/*
 * Declares a final, package-private class that has no fields, methods or behavior.
 */
package com.google.firebase.ml.vision.document;

final class d_2 {
}
