// Plain stand-in of firebase-ml-vision's detector cache key: an app's persistence key with detector
// options, equal when both are equal.
package com.google.android.gms.internal.firebase_ml;

import com.google.android.gms.common.internal.Objects;

public final class DetectorKey<T> {
	private final String persistenceKey;
	private final T options;

	private DetectorKey(String persistenceKey, T options) {
		this.persistenceKey = persistenceKey;
		this.options = options;
	}

	public static <T> DetectorKey<T> of(String persistenceKey, T options) {
		return new DetectorKey<>(persistenceKey, options);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof DetectorKey)) {
			return false;
		}
		DetectorKey<?> other = (DetectorKey<?>) obj;
		return Objects.equal(this.persistenceKey, other.persistenceKey) && Objects.equal(this.options, other.options);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.persistenceKey, this.options);
	}
}
