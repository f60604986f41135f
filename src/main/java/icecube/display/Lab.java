/*
 * Package-visible fields describing a sync DOM and a reference PMT (mbid, nickname, DOM ID), plus
 * time offsets and tail fractions.
 */
package icecube.display;

public class Lab {
    long syncMBID;
    String syncNickname;
    String syncDomID;
    
    long refPMTMBID;
    String refPMTNickname;
    String refPMTDomID;
    
    
    long laserSyncTimeOffset;
    long ledSyncTimeOffset;
    long refPMTTimeOffset;
    
    double refPMTTailFrac15ns;
    double laserAfterglowFrac15ns;


}
