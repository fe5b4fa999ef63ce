package com.google.firebase.r.b.e;

/**
 * Declares no members; only code in this package can use it.
 */
final class e_2 {
}
