package com.vallaria.mobile.data;
import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.GPS;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.Types;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

//! Manifest data and application data.
public class ApplicationData
{
    public static IApplication app;

    /**
     * Manifest parameters merged from customer sets into the global constraints.
     */
    public int[] aGlobalManifestParams = {101, 171, 200};

    //  selected stop
    public Vector vStops;
    /**
     * -1 means no stop is selected.
     */
    public int iStopIndex = -1;

    public Vector vJobStops; // unconsolidated job stops

    /**
       @brief Combine job stops into stops
    */
    public void consolidateStops()
    {
        // per stop type (P, D, B): consolidate with P, with D, with B, always new stop
        final int[][] iaTypeBits = new int[][]{ {1, 2, 4, 512},{8, 16, 32, 1024},{64, 128, 256, 2048} };
        final String[] saStopTypes = new String[]{"P","D","B"};
        int i, n = -1; // n is the 0-based index of the stop the current job stop ends up in
        boolean bNeedNewStop;

        StopItem oSelectedStop = null;

        // Captured before the list is cleared, since every stop is rebuilt as a new StopItem. It
        // is matched later by its job stops, not by identity.
        if (iStopIndex >= 0 && iStopIndex < vStops.size())
            oSelectedStop = (StopItem)vStops.elementAt(iStopIndex);

        vStops.removeAllElements(); // clear stops
        Hashtable oSetUseCount = new Hashtable(); // job stop count per "stop:parameter set" key

        IRegularExpression oNameRegex1 = null;
        IRegularExpression oStreetRegex = null;
        IRegularExpression oAddressRegex1 = null;
        IRegularExpression oRoomRegex = null;

        int iJobStopConsolidationRules;
        ParameterSet oParamSet;
        ParameterSet.GlobalConstraints oGlobalConstraints = ParameterSet.getGlobalConstraints();

        // Reset before the loop so the merged constraints reflect only the current job stops.
        oGlobalConstraints.resetKeys(aGlobalManifestParams);

        // for each job stop
        for (i = 0; i < vJobStops.size(); i++)
        {
            JobStopItem oJobStop = (JobStopItem)vJobStops.elementAt(i);

            // get global parameters
            iJobStopConsolidationRules = ParameterSet.getInt(35);
            int iConsolidationWindowMinutes = ParameterSet.getInt(59);
            int iConsolidationCustomerRules = ParameterSet.getInt(160); // stop type bits

            oParamSet = null;

            String sConsolidationCustomNameRegex = EcUtil.MobileDecode(ParameterSet.get(121));
            String sConsolidationCustomAddressRegex = EcUtil.MobileDecode(ParameterSet.get(122));
            int iConsolidationCustomNameRegexFlags = ParameterSet.getInt(128);
            int iConsolidationCustomAddressRegexFlags = ParameterSet.getInt(129);

            // if customer set
            if (oJobStop.customerParamSetID >= 0)
            {
                oParamSet = ParameterSet.getParameterSet(oJobStop.customerParamSetID);
                if (oParamSet != null)
                {
                    // replace globals with customer set
                    iJobStopConsolidationRules = oParamSet.getIntValue(35);
                    iConsolidationWindowMinutes = oParamSet.getIntValue(59);
                    iConsolidationCustomerRules = oParamSet.getIntValue(160);

                    // get values
                    sConsolidationCustomNameRegex = EcUtil.MobileDecode(oParamSet.getValue(121));
                    sConsolidationCustomAddressRegex = EcUtil.MobileDecode(oParamSet.getValue(122));
                    iConsolidationCustomNameRegexFlags = oParamSet.getIntValue(128);
                    iConsolidationCustomAddressRegexFlags = oParamSet.getIntValue(129);

                    // get manifest params
                    int iUseMasterWaybillNo1 = ParameterSet.getInt(101);
                    int iUseMasterWaybillNo2 = oParamSet.getIntValue(101, false);
                    int iUniqueWaybillNoForJobStop1 = ParameterSet.getInt(171);
                    int iUniqueWaybillNoForJobStop2 = oParamSet.getIntValue(171, false);
                    int iOnePackagePerManifest1 = ParameterSet.getInt(200);
                    int iOnePackagePerManifest2 = oParamSet.getIntValue(200, false);

                    // update global constraints

                    if (iUseMasterWaybillNo1 == 0 || iUseMasterWaybillNo2 == 0)
                    {
                        oGlobalConstraints.setValue(101, "0");
                    }
                    else if (iUseMasterWaybillNo1 == 2 || iUseMasterWaybillNo2 == 2)
                    {
                        oGlobalConstraints.setValue(101, "2");
                    }

                    if (iUniqueWaybillNoForJobStop1 == 0 || iUniqueWaybillNoForJobStop2 == 0)
                    {
                        oGlobalConstraints.setValue(171, "0");
                    }
                    else if (iUniqueWaybillNoForJobStop1 == 2 || iUniqueWaybillNoForJobStop2 == 2)
                    {
                        oGlobalConstraints.setValue(171, "2");
                    }

                    if (iOnePackagePerManifest1 == 1 || iOnePackagePerManifest2 == 1)
                    {
                        oGlobalConstraints.setValue(200, "1");

                        // if one per manifest is set, clear use master
                        oGlobalConstraints.setValue(101, "0");
                    }
                    else if (iOnePackagePerManifest1 == 2 || iOnePackagePerManifest2 == 2)
                    {
                        oGlobalConstraints.setValue(200, "2");
                    }
                }
            }

            // if name regex is set
            if (EcUtil.isNullEmpty(sConsolidationCustomNameRegex))
            {
                oNameRegex1 = null;
            }
            else
            {
                try
                {
                    // create regex object
                    if (oNameRegex1 == null)
                        oNameRegex1 = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);

                    // if different from current regex, compile new one
                    if (!sConsolidationCustomNameRegex.equals(oNameRegex1.getPattern()) || iConsolidationCustomNameRegexFlags != oNameRegex1.getFlags())
                        oNameRegex1.compile(sConsolidationCustomNameRegex,iConsolidationCustomNameRegexFlags);
                } catch(Exception e) {
                    // set regex to null if there was an error
                    EcUtil.printStackTrace(e);
                    oNameRegex1 = null;
                }
            }

            // if address regex is set
            if (EcUtil.isNullEmpty(sConsolidationCustomAddressRegex))
            {
                oAddressRegex1 = null;
            }
            else
            {
                try {
                    // create regex object
                    if (oAddressRegex1 == null)
                        oAddressRegex1 = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);

                    // if different from current regex, compile new one
                    if (!sConsolidationCustomAddressRegex.equals(oAddressRegex1.getPattern()) || iConsolidationCustomAddressRegexFlags != oAddressRegex1.getFlags())
                        oAddressRegex1.compile(sConsolidationCustomAddressRegex,iConsolidationCustomAddressRegexFlags);
                } catch(Exception e) {
                    // NULL regex if there was an error
                    EcUtil.printStackTrace(e);
                    oAddressRegex1 = null;
                }
            }

            String sStreetNumber = null;
            String sStreetName = null;
            String sConsolidationTargetName = null;
            String sCustomConsolidationTargetRoom = null;
            // The low three bits of the rules give the level; e.g. rules 22 gives 6.
            int iConsolidationLevel = iJobStopConsolidationRules & 7;

            // street number / street name / name / room rule
            if (iConsolidationLevel == 6)
            {
                // if not existing, create
                if (oStreetRegex == null)
                {
                    try
                    {
                        oStreetRegex = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);
                        if (oStreetRegex != null)
                            oStreetRegex.compile("\\b(\\d+)+(\\s+\\d/\\d|\\s*[A-DF-MO-RT-VX-Za-df-mo-rt-vx-z]?\\s+)?\\s*(.+)\\b(?<!"
                                    + "STREET|ST|AVENUE|AVE|ROAD|RD|DRIVE|DR|BOULEVARD|BLVD|LANE|LN|LOOP|LP|COURT|CT|CIRCLE|CIR|PARKWAY|PKWY|WAY"
                                    + ")");
                    }
                    catch (Exception e)
                    { e.printStackTrace(); }
                }

                // split address into street number and street name
                IRegularExpressionMatch oMatch;
                // The address is uppercased so the suffix list only needs uppercase words.
                if (oStreetRegex != null && (oMatch = oStreetRegex.match(oJobStop.getAddress().toUpperCase())) != null)
                {
                    sStreetNumber = oMatch.getSubMatch(1);
                    sStreetName = oMatch.getSubMatch(3);
                    if (sStreetName != null)
                    {
                        sStreetName = EcUtil.stripAll(sStreetName, ' ');
                        // Spaces are stripped and the name cut to 10 characters so it compares
                        // equal to the key stored on the stop.
                        if (sStreetName.length() > 10)
                            sStreetName = sStreetName.substring(0, 10);
                    }
                }

                sConsolidationTargetName = EcUtil.stripAll(oJobStop.getNormalizedName(app), ' ');
                // Same stripping and 10-character limit for the name key.
                if (sConsolidationTargetName.length() > 10)
                    sConsolidationTargetName = sConsolidationTargetName.substring(0, 10);

                // initialize room regex
                if (oRoomRegex == null)
                {
                    try {
                        // match one or more digits, rest stripped
                        oRoomRegex = (IRegularExpression)Factory.getInstance(app.getPlatform(),Types.IRegularExpression_t);
                        if (oRoomRegex != null)
                            oRoomRegex.compile("\\D*(\\d+)\\D*");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (oRoomRegex != null)
                {
                    IRegularExpressionMatch oRoomMatch = oRoomRegex.match(oJobStop.Room);
                    if (oRoomMatch != null)
                        sCustomConsolidationTargetRoom = oRoomMatch.getSubMatch(1); // consolidate by room number
                }
            }

            // check whether consolidation is possible at all
            if (iJobStopConsolidationRules != 0 &&
                vStops.size() != 0 &&
                oJobStop.pieceTypeGroupID <= 0 &&
                oJobStop.CodAmount == 0)
            {
                bNeedNewStop = false;

                // if stop types have "always new stop" bits
                if ((iConsolidationCustomerRules & 0xe00) != 0)
                {
                    int iAType;

                    if ("P".equalsIgnoreCase(oJobStop.StopType))
                        iAType = 0;
                    else if ("D".equalsIgnoreCase(oJobStop.StopType))
                        iAType = 1;
                    else if ("B".equalsIgnoreCase(oJobStop.StopType))
                        iAType = 2;
                    else
                        iAType = -1;

                    // if this stop type always gets a new stop
                    if (iAType >= 0 && (iConsolidationCustomerRules & EcUtil.arrayVal(iaTypeBits,iAType,3)) != 0)
                        bNeedNewStop = true;
                }
            }
            else
                bNeedNewStop = true;

            // look for an existing stop to join
            if (!bNeedNewStop)
            {
                long timeJobStopTime = 0;
                Date datJobStopTime;

                // if time matters, get time to check against
                if (iConsolidationWindowMinutes > 0 && (datJobStopTime = oJobStop.getScheduledDateTime()) != null)
                    timeJobStopTime = datJobStopTime.getTime();

                boolean bConsolidate = false;

                // iterate through the stops, newest first
                for (int s = vStops.size() - 1; s >= 0; s--)
                {
                    StopItem oStop = (StopItem)vStops.elementAt(s);
                    n = s;

                    // check if stop allows consolidation
                    if (!oStop.bAllowConsolidation)
                    {
                        bConsolidate = false;
                        continue;
                    }

                    // Level 6 is tested before the field bits. Any rule value whose low three bits
                    // are 6 uses name, room and street matching, even when field bits above 7 are
                    // also set.
                    if (iConsolidationLevel == 6)
                    {
                        // name or room must match, then street number and street name
                        bConsolidate = (!EcUtil.isNullEmpty(sConsolidationTargetName) && sConsolidationTargetName.equals(oStop.consolidationName)) ||
                                       (!EcUtil.isNullEmpty(sCustomConsolidationTargetRoom) && sCustomConsolidationTargetRoom.equals(oStop.consolidationRoom));

                        if (bConsolidate && (EcUtil.isNullEmpty(sStreetNumber) || !sStreetNumber.equals(oStop.consolidationStreetNumber))) bConsolidate = false;
                        if (bConsolidate && (EcUtil.isNullEmpty(sStreetName) || !sStreetName.equals(oStop.consolidationStreetName))) bConsolidate = false;
                    }
                    else if (iJobStopConsolidationRules <= 7)
                    {
                        // Rule 4 needs only address and city. Rules 5 and 7 add the room. Rules 1
                        // to 3 also need name and zip, and rule 2 also the See field.
                        if (oJobStop.addressPointer == oStop.addressPointer &&
                            oJobStop.cityPointer == oStop.cityPointer)
                        {
                            if (iJobStopConsolidationRules == 4)
                            {
                                bConsolidate = true;
                            }
                            else
                            {
                                // rules 5 and 7 skip the name and zip check
                                bConsolidate = iJobStopConsolidationRules == 5 ||
                                               iJobStopConsolidationRules == 7 ||
                                               (oJobStop.namePointer == oStop.namePointer && oJobStop.zipPointer == oStop.zipPointer);

                                if (bConsolidate && !oJobStop.Room.trim().equalsIgnoreCase(oStop.Room.trim()))
                                    bConsolidate = false;
                            }
                        }
                        else
                        {
                            bConsolidate = false;
                        }

                        if (bConsolidate && iJobStopConsolidationRules == 2 && !oJobStop.See.trim().equalsIgnoreCase(oStop.See.trim()))
                            bConsolidate = false;
                    }
                    else
                    {
                        bConsolidate = true;

                        // every selected field bit must match
                        for (int b = 16; bConsolidate && b <= iJobStopConsolidationRules; b *= 2)
                        {
                            // if bit selected
                            if ((iJobStopConsolidationRules & b) != 0)
                            {
                                String sJobStopValue, sStopValue;
                                IRegularExpressionMatch oColMatch1 = null, oColMatch2 = null;
                                int iRegexFlags = 0;

                                switch (b)
                                {
                                    case 16: // name
                                    {
                                        sJobStopValue = EcUtil.convertNullTrim(oJobStop.getName());
                                        sStopValue = EcUtil.convertNullTrim(oStop.getName());

                                        // if ignoring case, check without regex
                                        if ((iConsolidationCustomNameRegexFlags & 1) != 0 &&
                                            sJobStopValue.equalsIgnoreCase(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        // if the regex checks case, check without regex
                                        if ((iConsolidationCustomNameRegexFlags & 1) == 0 &&
                                            sJobStopValue.equals(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        // With no usable regex, or when either value fails to
                                        // match it, the field counts as mismatched.
                                        bConsolidate = false;

                                        // use regex, save match objects
                                        if (oNameRegex1 != null)
                                        {
                                            oColMatch1 = oNameRegex1.match(sJobStopValue);
                                            oColMatch2 = oNameRegex1.match(sStopValue);
                                            iRegexFlags = iConsolidationCustomNameRegexFlags;
                                        }
                                    } break;

                                    case 32: // address
                                    {
                                        sJobStopValue = EcUtil.convertNullTrim(oJobStop.getAddress());
                                        sStopValue = EcUtil.convertNullTrim(oStop.getAddress());

                                        // if ignoring case, check without regex
                                        if ((iConsolidationCustomAddressRegexFlags & 1) != 0 &&
                                            sJobStopValue.equalsIgnoreCase(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        // if the regex checks case, check without regex
                                        if ((iConsolidationCustomAddressRegexFlags & 1) == 0 &&
                                            sJobStopValue.equals(sStopValue))
                                        {
                                            bConsolidate = true;
                                            break;
                                        }

                                        bConsolidate = false;

                                        // use regex, save match objects
                                        if (oAddressRegex1 != null)
                                        {
                                            oColMatch1 = oAddressRegex1.match(sJobStopValue);
                                            oColMatch2 = oAddressRegex1.match(sStopValue);
                                            iRegexFlags = iConsolidationCustomAddressRegexFlags;
                                        }
                                    } break;

                                    case 64: bConsolidate = EcUtil.convertNullTrim(oJobStop.getCity()).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.getCity())); break;
                                    case 128: bConsolidate = EcUtil.convertNullTrim(oJobStop.getZip()).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.getZip())); break;
                                    case 256: bConsolidate = EcUtil.convertNullTrim(oJobStop.Room).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.Room)); break;
                                    case 512: bConsolidate = EcUtil.convertNullTrim(oJobStop.See).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.See)); break;
                                    case 1024: bConsolidate = EcUtil.convertNullTrim(oJobStop.CustomerCode).equalsIgnoreCase(EcUtil.convertNullTrim(oStop.CustomerCode)); break;
                                }

                                // check regex match in group from both objects
                                if (oColMatch1 != null && oColMatch2 != null)
                                {
                                    String sJobStopValue1, sStopValue1;
                                    sJobStopValue1 = oColMatch1.getSubMatch(1);
                                    sStopValue1 = oColMatch2.getSubMatch(1);

                                    if ((iRegexFlags & 1) != 0)
                                    {
                                        bConsolidate = !EcUtil.isNullEmpty(sJobStopValue1) &&
                                                       !EcUtil.isNullEmpty(sStopValue1) &&
                                                       sJobStopValue1.equalsIgnoreCase(sStopValue1);
                                    }
                                    else
                                    {
                                        bConsolidate = !EcUtil.isNullEmpty(sJobStopValue1) &&
                                                       !EcUtil.isNullEmpty(sStopValue1) &&
                                                       sJobStopValue1.equals(sStopValue1);
                                    }
                                }
                            }
                        }
                    }

                    if (iJobStopConsolidationRules > 7)
                    {
                        if (bConsolidate)
                        {
                            // if have stop type bits, check which types may be joined
                            if (iConsolidationCustomerRules != 0)
                            {
                                // Only the row matching the job stop's type is used. If that row
                                // has no join bits, stop types are not restricted.
                                for (int iAType = 0; bConsolidate && iAType < 3; iAType++)
                                {
                                    // if have bits for type A and the job stop is of that type
                                    if ((iConsolidationCustomerRules & (EcUtil.arrayVal(iaTypeBits,iAType,0) |
                                                                        EcUtil.arrayVal(iaTypeBits,iAType,1) |
                                                                        EcUtil.arrayVal(iaTypeBits,iAType,2))) != 0 &&
                                        saStopTypes[iAType].equalsIgnoreCase(oJobStop.StopType))
                                    {
                                        // find type of the stop
                                        for (int iBType = 0; bConsolidate && iBType < 3; iBType++)
                                        {
                                            if (saStopTypes[iBType].equalsIgnoreCase(oStop.StopType))
                                            {
                                                // Row is the job stop's type and column is the
                                                // stop's type. For example, a D job stop with only
                                                // bit 8 set may join P stops but not D or B stops. A
                                                // stop whose type is not P, D or B leaves the result
                                                // unchanged.
                                                bConsolidate = (iConsolidationCustomerRules & EcUtil.arrayVal(iaTypeBits,iAType,iBType)) != 0;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            // otherwise, if required, stop types must be equal
                            else if ((iJobStopConsolidationRules & 0x1000) != 0)
                            {
                                bConsolidate = oJobStop.StopType.equalsIgnoreCase(oStop.StopType);
                            }
                        }

                        // ship to code handling
                        if ((iJobStopConsolidationRules & 0x800) != 0 &&
                            (oJobStop.CustomerShipToCode.trim().length() > 0 || oStop.CustomerShipToCode.trim().length() > 0))
                        {
                            int iShipToRules = ParameterSet.getInt(120);
                            if (oParamSet != null)
                                iShipToRules = oParamSet.getIntValue(120);

                            // Since at least one code is non-empty, equality here means both carry
                            // the same code. Bit 1 of the ship-to rules forces a join even after a
                            // field or type mismatch, and bit 2 blocks a join on differing codes.
                            // The time window below still applies.
                            if (oJobStop.CustomerShipToCode.trim().equals(oStop.CustomerShipToCode.trim()))
                            {
                                // equal ship to codes force consolidation
                                if ((iShipToRules & 1) != 0)
                                    bConsolidate = true;
                            }
                            // different ship to codes prevent consolidation
                            else if ((iShipToRules & 2) != 0)
                            {
                                bConsolidate = false;
                            }
                        }
                    }
                    else if (iJobStopConsolidationRules != 7 &&
                             (oJobStop.CustomerShipToCode.trim().length() > 0 || oStop.CustomerShipToCode.trim().length() > 0))
                    {
                        if (oJobStop.CustomerShipToCode.trim().equals(oStop.CustomerShipToCode.trim()))
                        {
                            bConsolidate = true;
                        }
                        else if (iJobStopConsolidationRules != 3 &&
                                 iJobStopConsolidationRules != 4 &&
                                 iJobStopConsolidationRules != 5 &&
                                 iJobStopConsolidationRules != 6)
                        {
                            bConsolidate = false;
                            continue;
                        }
                    }

                    if (bConsolidate)
                    {
                        long timeStopTime = 0;
                        Date datStopTime;

                        // get time for this stop
                        if (iConsolidationWindowMinutes > 0 && (datStopTime = oStop.getScheduledDateTime()) != null)
                            timeStopTime = datStopTime.getTime();

                        // Both times exist only when the window is positive and both stops have a
                        // scheduled date-time. They may then differ by up to the window, e.g. 30
                        // minutes allows 1,800,000 ms. Otherwise the trimmed scheduled date and
                        // time strings must be equal.
                        if (timeJobStopTime > 0 && timeStopTime > 0)
                        {
                            // if times are outside the window, don't join
                            if (Math.abs(timeJobStopTime - timeStopTime) > 60000 * iConsolidationWindowMinutes)
                            {
                                bConsolidate = false;
                                // Keeps searching older stops instead of creating a new stop at
                                // once.
                                continue;
                            }
                        }

                        // if no times, join only if both are the same
                        else if (!oJobStop.ScheduledDate.trim().equals(oStop.ScheduledDate.trim()) ||
                                 !oJobStop.ScheduledTime.trim().equals(oStop.ScheduledTime.trim()))
                        {
                            bConsolidate = false;
                            continue;
                        }

                        // consolidate
                        oStop.addJobStop(oJobStop);
                        break;
                    }
                }

                // Every true result breaks out of the loop, so running off its end always leaves
                // bConsolidate false.
                bNeedNewStop = !bConsolidate;
            }

            // if a new stop must be created
            if (bNeedNewStop)
            {
                // create stop from job stop
                StopItem oStop = new StopItem(oJobStop);

                // if consolidation is not allowed, set flag
                if (iJobStopConsolidationRules == 0)
                {
                    oStop.bAllowConsolidation = false;
                }
                // or, if piece-type grouping is on
                else if (oJobStop.pieceTypeGroupID > 0)
                {
                    oStop.bAllowConsolidation = false;
                }

                // Level-6 keys come only from the job stop that creates the stop; later job stops
                // are compared against them.
                if (iConsolidationLevel == 6)
                {
                    oStop.consolidationStreetNumber = sStreetNumber;
                    oStop.consolidationStreetName = sStreetName;
                    oStop.consolidationName = sConsolidationTargetName;
                    oStop.consolidationRoom = sCustomConsolidationTargetRoom;
                }
                vStops.addElement(oStop);
                n = vStops.size() - 1;
            }

            // assign index of the joined stop to job stop
            oJobStop.vStopIndex = n;

            // associate the set with the stop (for filtering)
            if (oJobStop.customerParamSetID >= 0)
            {
                // add with a count to the set usage
                String sSetName = Integer.toString(n) + ":" + Integer.toString(oJobStop.customerParamSetID);
                Integer oUseCount = (Integer)oSetUseCount.get(sSetName);
                if (oUseCount == null)
                {
                    oUseCount = new Integer(1);
                }
                else
                    oUseCount = new Integer(oUseCount.intValue() + 1);

                oSetUseCount.put(sSetName, oUseCount);
                StopItem oStop = (StopItem)vStops.elementAt(n);
                // MIN_VALUE marks a stop with no set yet. A different set replaces the current one
                // only when its count on this stop is strictly higher. Counts of 2 and 2 keep the
                // current set; a third job stop of the new set switches it.
                if (oStop.paramSetID == Integer.MIN_VALUE)
                    oStop.paramSetID = oJobStop.customerParamSetID;
                else if (oStop.paramSetID != oJobStop.customerParamSetID)
                {
                    // choose the dominant set
                    sSetName = Integer.toString(n) + ":" + Integer.toString(oStop.paramSetID);
                    Integer oOldUseCount = (Integer)oSetUseCount.get(sSetName);
                    if (oOldUseCount == null || oUseCount.intValue() > oOldUseCount.intValue())
                    {
                        oStop.paramSetID = oJobStop.customerParamSetID;
                    }
                }
            }
        }

        // restore the selection; oSelectedStop holds the previously selected stop

        if (iStopIndex >= 0)
        {
            // if previously selected stop does not exist
            if (oSelectedStop == null || vStops.size() <= iStopIndex)
            {
                setSelectedStop(-1, false); // none selected
            }
            // or, if it is completed
            else if (oSelectedStop.isCompleted())
            {
                setSelectedStop(-1, false);
            }
            // or, if all of old stop job stops are not in new stop
            else if (!((StopItem)vStops.elementAt(iStopIndex)).containsAllJobStopsIn(oSelectedStop, false))
            {
                for (i = 0; i < vStops.size(); i++)
                {
                    // find a stop that contains those job stops, and select it
                    if (((StopItem)vStops.elementAt(i)).containsAllJobStopsIn(oSelectedStop, false))
                    {
                        setSelectedStop(i, false);
                        break; // exits loop, not function
                    }
                }

                // The loop reached the end only if no stop matched.
                if (i == vStops.size()) // did not find stop
                    setSelectedStop(-1, false); // none selected

            } // if old stop is in same place on new list, no need to set
        }

        oSetUseCount.clear();

        // add geofences for stops not yet arrived at
        IGPS gps = app.getDevice().getGPS();

        if (gps != null)
        {
            // All geofences are replaced on every rebuild. Fences are added only for stops with
            // coordinates and no arrival time.
            gps.removeAllGeofences();

            int iGeofenceRadius = ParameterSet.getInt(110);
            // Fences need both a positive radius and arrive location handling enabled.
            if (iGeofenceRadius > 0 && ParameterSet.getInt(173) > 0)
            {
                // create object to process geofence events
                GPS.EcGeofenceListener oListener = new GPS.EcGeofenceListener()
                {
                    // One listener serves all fences. It acts only on transition type 1 from a
                    // fence whose reference is a StopItem.
                    public void geofenceCrossed(GPS.EcGeofence oFence, int iTransitionType, java.util.Date datTime)
                    {
                        // if entered geofence
                        if ((iTransitionType == 1) && oFence != null && EcUtil.isInstanceOf(StopItem.type, oFence.reference))
                        {
                            // if arrive location handling is on
                            if (ParameterSet.getInt(173) > 0)
                            {
                                // instantiate arrive location handler
                                (new ArriveLocationHandler(ApplicationData.app)).enteredGeofence(oFence, datTime);
                            }
                        }
                    }
                };

                // add geofence for each stop
                for(i = 0; i < vStops.size(); i++)
                {
                    StopItem oStop = (StopItem)vStops.elementAt(i);
                    if (oStop.hasLatLon() && EcUtil.isNullEmpty(oStop.ArriveDateTime))
                        gps.addGeofence(new GPS.EcGeofence(oStop.getLatitude(), oStop.getLongitude(), iGeofenceRadius, oStop, oListener));
                }
            }
        }
    }
}
