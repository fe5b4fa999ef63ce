// Plain stand-in of a Cloud Vision annotate reply of firebase-ml-vision (obfuscated name kept): the full
// text it carries. No cloud call is made here (j7), so none ever arrives.
package d.e.b.b.f.m;

public interface d3 {
	String zzct();
}
