package unnamed;

/** Which kind of call owns the ringing sound: the app's own VoIP call or a cellular call. */
public enum CallMode {
   VOIP,
   CELLULAR
}
