// Stand-in of the Linphone SDK (org.linphone.core) for local runs and tests: it contacts no server and plays no audio.
package org.linphone.core;

public enum EcCalibratorStatus { InProgress, Done, Failed, DoneNoEcho }
