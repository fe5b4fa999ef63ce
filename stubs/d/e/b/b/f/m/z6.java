// Plain stand-in of firebase-ml-vision's detector cache key (obfuscated name kept): an app's
// persistence key with detector options, equal when both are equal.
package d.e.b.b.f.m;

import com.google.android.gms.common.internal.Objects;

public final class z6<T> {
	private final String a;
	private final T b;

	private z6(String persistenceKey, T options) {
		this.a = persistenceKey;
		this.b = options;
	}

	public static <T> z6<T> zzh(String persistenceKey, T options) {
		return new z6<>(persistenceKey, options);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof z6)) {
			return false;
		}
		z6<?> other = (z6<?>) obj;
		return Objects.equal(this.a, other.a) && Objects.equal(this.b, other.b);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.a, this.b);
	}
}
