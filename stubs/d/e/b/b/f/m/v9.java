// Plain stand-in of the protobuf-lite message base of firebase-ml-vision (obfuscated name kept).
package d.e.b.b.f.m;

public abstract class v9 {
}
