package icecube.display;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
   Lookup table for reference boards.
   A reference board is a sync board, a reference PMT board, or both
   (a lab entry holds one of each; either MBID may be 0 if absent).
   <p>
*/
public class ReferenceBoards
{
   // Offsets for laser (and LED) triggers: Sync DOM time value minus PMT DOM time value.
   // Keyed by both the sync MBID and the reference PMT MBID of each lab.
   private static Map LabMap = new HashMap();

   /**
    * Built only from the entries of LabMap, skipping zero MBIDs, so a lab without a reference PMT
    * adds nothing to allRefPMTBoards and 0 is never reported as a known board.
    */
   static Collection allSyncBoards;
   static Collection allRefPMTBoards;
   
   static {
      // Each lab is stored under both of its MBIDs, so every getter answers for either board of a
      // pair. An MBID of 0 is never put as a key, since two labs without a reference PMT would
      // otherwise collide on it.
      Lab ranDom = new Lab();
      ranDom.syncMBID = 154788303859051L;
      ranDom.syncNickname = "RanDOM";
      ranDom.syncDomID = "DFLREF01";
      ranDom.refPMTMBID = 106363038584106L;
      ranDom.refPMTNickname = "WisDOM";
      ranDom.refPMTDomID = "DFLREF02";
      // Offsets are sync DOM time minus reference PMT DOM time, in the units of the DOM time
      // values; laser and LED offsets differ per lab.
      ranDom.laserSyncTimeOffset = 1720;
      ranDom.ledSyncTimeOffset = 1230;
      ranDom.refPMTTimeOffset = 150;
      // Fraction of the flash still seen at 15 ns; the entries without a reference PMT carry 0.0
      // here.
      ranDom.refPMTTailFrac15ns = 0.0075;
      ranDom.laserAfterglowFrac15ns = 0.03;
      LabMap.put(new Long(ranDom.syncMBID), ranDom);
      LabMap.put(new Long(ranDom.refPMTMBID), ranDom);

      Lab selDom = new Lab();
      selDom.syncMBID = 84359314000226L;
      selDom.syncNickname = "SelDOM";
      selDom.syncDomID = "TSLREF01";
      selDom.refPMTMBID = 128633918118309L;
      selDom.refPMTNickname = "KingDOM";
      selDom.refPMTDomID = "TSLREF02";
      selDom.laserSyncTimeOffset = 3765;
      selDom.ledSyncTimeOffset = 1450;
      selDom.refPMTTimeOffset = 0;
      selDom.refPMTTailFrac15ns = 1.5e-2;
      selDom.laserAfterglowFrac15ns = 0.03;
      LabMap.put(new Long(selDom.syncMBID), selDom);
      LabMap.put(new Long(selDom.refPMTMBID), selDom);

      Lab boreDom = new Lab();
      boreDom.syncMBID = 172644618205432L;
      boreDom.syncNickname = "BoreDOM";
      boreDom.syncDomID = "DSYREF01";
      boreDom.refPMTMBID = 270769515586265L;
      boreDom.refPMTNickname = "FiefDOM";
      boreDom.refPMTDomID = "DSYREF02";
      boreDom.laserSyncTimeOffset = 2150;
      boreDom.ledSyncTimeOffset = 2150;
      boreDom.refPMTTimeOffset = 0;
      boreDom.refPMTTailFrac15ns = 1.5e-2;
      boreDom.laserAfterglowFrac15ns = 0.04;
      LabMap.put(new Long(boreDom.syncMBID), boreDom);
      LabMap.put(new Long(boreDom.refPMTMBID), boreDom);

      Lab sptsSyncDom = new Lab();
      sptsSyncDom.syncMBID = 79916708154870L;
      sptsSyncDom.syncNickname = "SPTSSyncDOM";
      sptsSyncDom.syncDomID = "SPTSREF01";
      // 0 marks an absent reference PMT; this lab is therefore keyed only by its sync MBID.
      sptsSyncDom.refPMTMBID = 0;
      sptsSyncDom.refPMTNickname = "";
      sptsSyncDom.refPMTDomID = "";
      sptsSyncDom.laserSyncTimeOffset = 0;   // has no reference PMT
      sptsSyncDom.ledSyncTimeOffset = 1800;
      sptsSyncDom.refPMTTimeOffset = 0;
      sptsSyncDom.refPMTTailFrac15ns = 0.0;
      sptsSyncDom.laserAfterglowFrac15ns = 0.0;
      LabMap.put(new Long(sptsSyncDom.syncMBID), sptsSyncDom);

      Lab starDom = new Lab();
      starDom.syncMBID = 145195620545013L;
      starDom.syncNickname = "StarDOM";
      starDom.syncDomID = "DFLRef04";
      starDom.refPMTMBID = 0;
      starDom.refPMTNickname = "";
      starDom.refPMTDomID = "";
      starDom.laserSyncTimeOffset = 0;      // has no reference PMT
      starDom.ledSyncTimeOffset = 1800;
      starDom.refPMTTimeOffset = 0;
      starDom.refPMTTailFrac15ns = 0.0;
      starDom.laserAfterglowFrac15ns = 0.0;
      LabMap.put(new Long(starDom.syncMBID), starDom);

      Lab domDom = new Lab();
      domDom.syncMBID = 142002236549517L;
      domDom.syncNickname = "DomDOM";
      domDom.syncDomID = "DFLREF05";
      domDom.refPMTMBID = 30858276583282L;
      domDom.refPMTNickname = "ConDOM";
      domDom.refPMTDomID = "DFLREF06";
      domDom.laserSyncTimeOffset = 1950;
      domDom.ledSyncTimeOffset = 1080;
      domDom.refPMTTimeOffset = 0;
      domDom.refPMTTailFrac15ns = 7.5e-3;
      domDom.laserAfterglowFrac15ns = 0.075;
      LabMap.put(new Long(domDom.syncMBID), domDom);
      LabMap.put(new Long(domDom.refPMTMBID), domDom);

      Lab cryDom = new Lab();
      cryDom.syncMBID = 164134383388879L;
      cryDom.syncNickname = "CryDOM";
      cryDom.syncDomID = "DFLSYN01";
      cryDom.refPMTMBID = 29152046576619L;
      cryDom.refPMTNickname = "SurfDOM";
      cryDom.refPMTDomID = "DFLREF07";
      cryDom.laserSyncTimeOffset = 1950;
      cryDom.ledSyncTimeOffset = 1080;
      cryDom.refPMTTimeOffset = 0;
      cryDom.refPMTTailFrac15ns = 7.5e-3;
      cryDom.laserAfterglowFrac15ns = 0.075;
      LabMap.put(new Long(cryDom.syncMBID), cryDom);
      LabMap.put(new Long(cryDom.refPMTMBID), cryDom);

      allSyncBoards = new HashSet();
      allRefPMTBoards = new HashSet();
      
      // The map holds most labs twice, once per MBID; the sets remove the duplicate adds.
      for (Iterator i = LabMap.keySet().iterator(); i.hasNext(); ) {
         Lab board = (Lab)LabMap.get(i.next());

         if (board.syncMBID!=0)
            allSyncBoards.add(new Long(board.syncMBID));
         
         if (board.refPMTMBID!=0)
            allRefPMTBoards.add(new Long(board.refPMTMBID));
      }
   }


   /**
      Takes a primitive long; boxes it before the lookup.
   */
   public static boolean isSyncBoard(long mbid)
   {
      // Unlike the getters, this and the other is-checks never throw on an unknown MBID.
      return allSyncBoards.contains(new Long(mbid));
   }
   
   
   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
   */
   public static boolean isSyncBoard(Long mbid)
   {
      return allSyncBoards.contains(mbid);
   }
   
   
   /**
      Takes a primitive long; boxes it before the lookup.
   */
   public static boolean isRefPMTBoard(long mbid)
   {
      return allRefPMTBoards.contains(new Long(mbid));
   }


   /**
      Takes a Long instead of a long to avoid re-boxing if caller already
      has a Long.
   */
   public static boolean isRefPMTBoard(Long mbid)
   {
      return allRefPMTBoards.contains(mbid);
   }


   /**
      Is this board known?
   */
   public static boolean isKnown(long mbid)
   {
      // Boxed once so both set lookups share the same key.
      Long Lmbid = new Long(mbid);
      
      if (allSyncBoards.contains(Lmbid))
         return true;

      if (allRefPMTBoards.contains(Lmbid))
         return true;

      return false;
   }


   /**
      Is this board known?
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
   */
   public static boolean isKnown(Long mbid)
   {
      if (allSyncBoards.contains(mbid))
         return true;

      if (allRefPMTBoards.contains(mbid))
         return true;

      return false;
   }


   /**
      Takes a primitive long; boxes it before the lookup.
      Throws Error if the board is unknown.
   */
   public static long getLaserSyncTimeOffset(long mbid)
   {
      // Both overloads share one lookup, so they throw the same Error for an unknown board.
      return getLaserSyncTimeOffset(new Long(mbid));
   }
   
   
   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
      Throws Error if the board is unknown.
   */
   public static long getLaserSyncTimeOffset(Long mbid)
   {
      // An Error rather than an Exception, so ordinary catch blocks for Exception do not absorb an
      // unknown board.
      Lab lab = (Lab)LabMap.get(mbid);

      if (lab == null)
         throw new Error("\nUnknown reference board.\n");

      // A lab without a reference PMT returns 0 here, not an Error.
      return lab.laserSyncTimeOffset;
   }
   
   
   /**
      Takes a primitive long; boxes it before the lookup.
      Throws Error if the board is unknown.
   */
   public static long getLEDSyncTimeOffset(long mbid)
   {
      return getLEDSyncTimeOffset(new Long(mbid));
   }
   
   
   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
   */
   public static long getLEDSyncTimeOffset(Long mbid)
   {
      // A board found by either MBID returns the same lab-wide LED offset.
      Lab lab = (Lab)LabMap.get(mbid);

      if (lab == null)
      throw new Error("\nUnknown reference board.\n");

      return lab.ledSyncTimeOffset;
   }
   
   
   /**
      Takes a primitive long; boxes it before the lookup.
   */
   public static long getRefPMTTimeOffset(long mbid)
   {
      return getRefPMTTimeOffset(new Long(mbid));
   }

   
   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
   */
   public static long getRefPMTTimeOffset(Long mbid)
   {
      Lab lab = (Lab)LabMap.get(mbid);

      if (lab == null)
      throw new Error("\nUnknown reference board.\n");

      return lab.refPMTTimeOffset;
   }


   /**
      Takes a primitive long; boxes it before the lookup.
   */
   public static long getRefPMTMBID(long mbid)
   {
      return getRefPMTMBID(new Long(mbid));
   }
   
   
   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
   */
   public static long getRefPMTMBID(Long mbid)
   {
      // Given the reference PMT MBID this returns the same value; given the sync MBID of a lab
      // with no reference PMT it returns 0.
      Lab lab = (Lab)LabMap.get(mbid);

      if (lab == null)
         throw new Error("\nUnknown reference board.\n");
      
      return lab.refPMTMBID;
   }


   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
      @return fraction of laser flash visible as photoelectrons from this source
      at t = 15 ns.
      Null on error: if mbid is unknown to us.
   */
   public static Double getRefPMTTailFrac15ns(Long mbid)
   {
      // Returns null rather than throwing, unlike the long-valued getters, so callers must check
      // for null.
      Lab lab = (Lab)LabMap.get(mbid);

      if (lab == null)
         return null;
      
      return new Double(lab.refPMTTailFrac15ns);
   }


   /**
      Calling this takes a Long instead of a long, to avoid re-boxing
      if caller already has a Long.
      @return fraction of laser flash visible as photoelectrons from this source
      at t = 15 ns.
      Null on error: if mbid is unknown to us.
   */
   public static Double getLaserAfterglowFrac15ns(Long mbid)
   {
      // Same lab-wide value whichever of the pair's MBIDs is given.
      Lab lab = (Lab)LabMap.get(mbid);

      if (lab == null)
         return null;
      
      return new Double(lab.laserAfterglowFrac15ns);
   }
}
