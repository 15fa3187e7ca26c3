// Stand-in for SiliCompressor (com.iceteck.silicompressorr, not served): the app names only the class (a log tag).
package com.iceteck.silicompressorr;

public class SiliCompressor { }
