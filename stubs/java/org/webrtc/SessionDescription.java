// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER;
        public String canonicalForm() { return name().toLowerCase(java.util.Locale.US); }
        public static Type fromCanonicalForm(String s) { return Type.valueOf(s.toUpperCase(java.util.Locale.US)); } }
    public final Type type;
    public final String description;
    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
