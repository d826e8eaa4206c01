/*
 * Runs an event-creation screen on top of PhotoDataHandler's photo support, using widget fields
 * that the screen sets on the handler. Choice boxes are filled from ParameterSet and the shared
 * appData lists (stops, job stops, saved events), and the user picks an event type, reason, piece,
 * container and reference in one of three layouts. When no stop is selected, a list of valid
 * references (ValidReference entries in hValidReferences and vValidReferences) can be parsed from
 * a file or string. Pieces are then checked off per event type as events are created, and the rest
 * are shown in cbMissingRefs. On Enter, enterButtonPressed runs addEvent, which runs
 * checkValidRef, which calls addEvent once per order group; each new CreateEventItem goes to
 * appData, and addEventFinished then resets the widgets or moves to a supplemental form.
 * getStateOutput and loadStateInput save and restore the selections as a fixed eight-slot array.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IFile;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.ILabel;
import com.vallaria.mobile.ui.ITextField;

import java.io.InputStreamReader;
import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Extends PhotoDataHandler, which supplies photoURIs, getNumPhotos, commitPhotosToSend and
 * removeAllPhotos, along with the app and appData references that every method here uses.
 */
public class CreateEventHandler extends PhotoDataHandler {

    /**
     * Inserted at the top of cbOrderNumber when the selected stop has more than one job; when it
     * is chosen and no piece is selected, addEvent creates one event for every job in the list.
     */
    public static final String SELECTION_ALL_JOBS = "--All Jobs at Stop--";

    public static final int REF_TYPE_UNKNOWN = 0;
    /**
     * A piece reference keeps the event type IDs already created for it as Strings in vItems; a
     * container reference keeps its child piece ValidReference objects in vItems.
     */
    public static final int REF_TYPE_PIECE = 1;
    public static final int REF_TYPE_CONTAINER = 2;

    /**
     * Compared against ParameterSet.getInt(76) by inStepMode and inSimpleMode, and both of those
     * also require a selected stop index; any other value, or no stop, gives the normal
     * single-form layout.
     */
    public static final int NORMAL_MODE = 0;
    public static final int STEP_MODE = 1;
    public static final int SIMPLE_MODE = 2;

    /**
     * Highest step index, used for the reference-entry step; setStep clamps step into the range 0
     * to LAST_STEP, and Enter only creates an event at this step.
     */
    public static final int LAST_STEP = 3;

    /**
     * True while the "Enter New Container" dialog is open, so that onReadBarcode sends the scanned
     * text to addNewContainer instead of the reference field; the dialog buttons and
     * addNewContainer clear it.
     */
    public boolean bBarcodeScanIsNewContainer = false;
    /**
     * Container selection that is restored when entry of a new container is cancelled, is empty,
     * fails validation or fails double entry.
     */
    public int previousContainerIndex = 0;

    /**
     * Current step-mode page, from 0 to LAST_STEP; btnEnterPressed increments it, btnBackPressed
     * decrements it, and addEventFinished sets it back to 0 after each event.
     */
    protected int step = 0;
    /**
     * Carried through the save/restore array in slot 1; loadStateInput only copies it back when
     * the saved value is a String.
     */
    public String sValidRefFilter;
    /**
     * Set by the "Override All" button; from then on checkValidRef accepts every reference without
     * a lookup for as long as this handler exists.
     */
    protected boolean bAllowInvalidRefs = false;
    /**
     * Lookup from reference text to ValidReference, holding both containers and pieces; while it
     * is null, checkValidRef accepts any reference and displayReferenceInfo shows nothing.
     */
    protected Hashtable hValidReferences;
    /**
     * Piece references only, used to build the missing-refs list and as the denominator of the
     * created count; in the newer server format each piece is inserted in sorted position, and in
     * the older format it is appended in file order.
     */
    private Vector vValidReferences;

    /**
     * The widget fields are assigned from outside this class; some methods null-check them, but
     * initializeUI, setStep, resetSelections, enterButtonPressed and eventTypeChanged dereference
     * them directly, so those widgets must exist before these methods are called.
     */
    public ILabel lblReference;
    public ILabel lblValidRefCounts;

    public IChoiceBox cbLocation;
    public IChoiceBox cbContainer;
    public IChoiceBox cbPiece;
    public IChoiceBox cbOrderNumber;
    public IChoiceBox cbEventType;
    public IChoiceBox cbEventReason;
    public IChoiceBox cbCreatedEvents;
    /**
     * Holds the piece ValidReference objects that have no saved event of the currently selected
     * event type; loadMissingRefs rebuilds it and removeFromMissingRefs removes entries one by
     * one.
     */
    public IChoiceBox cbMissingRefs;

    public ITextField tfNote;
    public ITextField tfReference;
    public ITextField tfAlias;

    public ILabel btnPhoto;
    public ILabel btnScan;
    public ILabel btnBack;
    public ILabel btnEnter;
    public ILabel btnUpdate;

    /**
     * One valid reference from the parsed list, either a piece or a container; its compareTo
     * orders pieces by lowest route, then by lowest manifest sequence, then by reference text, so
     * that vValidReferences stays sorted.
     */
    protected static class ValidReference implements Comparable {

        /**
         * Class token passed to EcUtil.isInstanceOf wherever Vector elements or hashtable values
         * must be checked before they are cast.
         */
        public static final Class type = ValidReference.class;

        public String reference;
        public int refType;
        public Vector vItems;
        /**
         * Text fields filled by parseValidPieceRefs; routes, manifests, drivers, stop2See and
         * stop2Zone hold comma-separated display lists, and they start as empty strings so that
         * the getters and toString can concatenate them without null checks.
         */
        public String containerRef = "";
        public String routes = "";
        public String manifests = "";
        public String drivers = "";
        public String stop2See = "";
        public String stop2Zone = "";
        public String orderID = "";
        public String pieceID = "";
        /**
         * Cached sort keys; null means not computed yet, and compareTo computes and stores them on
         * first use, including on the other object being compared.
         */
        public String sortRoute = null;
        public String sortManifestSequence = null;
        public String sortReference = null;

        public ValidReference(String ref, int type, Vector items) {
            reference = ref;
            refType = type;
            vItems = items;
            // The reference sort key is fixed when the object is built, so compareTo's lazy branch
            // for it only applies after something resets the field to null.
            sortReference = EcUtil.convertNullTrim(ref);
        }

	    /**
	     * Field codes 0 to 4 in getFieldValues select routes, manifests, drivers, stop2See and
	     * stop2Zone; each getter passes a null table so that duplicate removal starts fresh.
	     */
	    public String getRoutes() { return getFieldValues(0, null); }

	    public String getManifests() { return getFieldValues(1, null); }

	    public String getDrivers() { return getFieldValues(2, null); }

	    public String getStop2See() { return getFieldValues(3, null); }

	    public String getStop2Zone() { return getFieldValues(4, null); }

	    /**
	     * Splits this entry's comma list for the chosen field and keeps each value not already in
	     * used. For a container it then appends the results of its child pieces, which share the
	     * same used table, so that a value repeated across children appears once. Example: a
	     * container with empty routes and children with "R1,R2" and "R2,R3" gives "R1,R2" from the
	     * first child and "R3" from the second, which are joined as "R1,R2,R3".
	     */
	    private String getFieldValues(int field, Hashtable used) {
            StringBuffer sbValues = new StringBuffer();
            String sFullData = "";
            int i, length;

            if (used == null) used = new Hashtable();
            switch(field) {
                case 0:
                    sFullData = routes;
                    break;
                case 1:
                    sFullData = manifests;
                    break;
                case 2:
                    sFullData = drivers;
                    break;
                case 3:
                    sFullData = stop2See;
                    break;
                case 4:
                    sFullData = stop2Zone;
                    break;
            }

            if (!EcUtil.isNullEmpty(sFullData)) {
                String[] sValues = EcUtil.sSplit(sFullData, ",");
                for (i = 0, length = EcUtil.arrayLength(sValues); i < length; i++) {
                    // Hashtable.contains tests values, but every value stored here is its own key,
                    // so this acts as a key lookup.
                    if (!used.contains(sValues[i])) {
                        used.put(sValues[i], sValues[i]);
                        if (sbValues.length() > 0) {
                            sbValues.append(",");
                        }
                        sbValues.append(sValues[i]);
                    }
                }
            }

            // Only a container recurses; a piece's vItems holds event type ID Strings, which the
            // isInstanceOf check below would skip anyway.
            if ((refType == REF_TYPE_CONTAINER) && (vItems != null)) {
                for (i = 0; i < vItems.size(); i++) {
                    Object o = vItems.elementAt(i);
                    if (EcUtil.isInstanceOf(type, o)) {
                        ValidReference item = (ValidReference)o;
                        String s = item.getFieldValues(field, used);
                        if (!EcUtil.isNullEmpty(s)) {
                            if (sbValues.length() > 0) {
                                sbValues.append(",");
                            }
                            sbValues.append(s);
                        }
                    }
                }
            }

            return sbValues.toString();
        }

        /**
         * Returns -1 for any object that is not a ValidReference. Otherwise it compares the lowest
         * routes as lowercase strings, then the lowest manifest sequences field by field, then the
         * trimmed reference text. Missing route and manifest keys are computed from the comma-free
         * stored forms with '+' as the separator.
         */
        public int compareTo(Object other) {
            int nCompare = -1;
            if (EcUtil.isInstanceOf(type, other)) {
                ValidReference that = (ValidReference)other;
                if (sortRoute == null) {
                    sortRoute = getLowestSortValue(routes, "+");
                }
                if (that.sortRoute == null) {
                    that.sortRoute = getLowestSortValue(that.routes, "+");
                }
                nCompare = sortRoute.compareTo(that.sortRoute);
                if (nCompare == 0) {
                    if (sortManifestSequence == null) {
                        sortManifestSequence = getLowestSortValue(manifests, "+", true, ":", true);
                    }
                    if (that.sortManifestSequence == null) {
                        that.sortManifestSequence = getLowestSortValue(that.manifests, "+", true, ":", true);
                    }
                    nCompare = compareSortSequences(sortManifestSequence, that.sortManifestSequence);
                    if (nCompare == 0) {
                        if (sortReference == null) {
                            sortReference = EcUtil.convertNull(reference).trim();
                        }
                        if (that.sortManifestSequence == null) {
                            that.sortReference = EcUtil.convertNull(that.reference).trim();
                        }
                        nCompare = sortReference.compareTo(that.sortReference);
                    }
                }
            }
            return nCompare;
        }

        /**
         * Compares ':'-separated sequences one field at a time, numerically when both fields parse
         * as doubles and as strings otherwise; if one sequence is a prefix of the other, the
         * shorter sorts first. Example: "3:10" against "3:9" ties on 3, then 10 > 9 gives a
         * positive result, whereas a plain string comparison would put "10" before "9".
         */
        private static int compareSortSequences(String a, String b) {
            String[] sA = EcUtil.sSplit(a, ":");
            String[] sB = EcUtil.sSplit(b, ":");
            int lA = EcUtil.arrayLength(sA);
            int lB = EcUtil.arrayLength(sB);
            for (int i = 0; i < lA && i < lB; i++) {
                int cmp;
                try {
                    cmp = Double.compare(Double.parseDouble(sA[i]), Double.parseDouble(sB[i]));
                } catch (Exception e) {
                    cmp = sA[i].compareTo(sB[i]);
                }
                if (cmp != 0) return cmp;
            }
            return lA - lB;
        }

        /**
         * Plain form: each '+'-style part is compared as a lowercase string, with no sub-fields
         * and no number conversion.
         */
        public static String getLowestSortValue(String s, String cSeparator) {
            return getLowestSortValue(s, cSeparator, false, null, false);
        }
        /**
         * Splits s on cSeparator, trims and lowercases each part, and optionally splits the part
         * on cSubSeparator, converting the first sub-field and/or the later sub-fields to Double.
         * It returns the smallest part, compared sub-field by sub-field, rejoined with
         * cSubSeparator (or ':' when there is none). Example: "2:10+2:9" with numeric sub-fields
         * compares [2,10] with [2,9], ties on 2, and keeps [2,9] because 9 < 10. When s or the
         * separator is empty, s is returned through EcUtil.convertNull.
         */
        public static String getLowestSortValue(String s, String cSeparator, boolean startsNumeric, String cSubSeparator, boolean remainingAreNumeric) {
            String sReturn = "";
            if (!EcUtil.isNullEmpty(s) && !EcUtil.isNullEmpty(cSeparator)) {
                String[] sValues = EcUtil.sSplit(s, cSeparator);
                int valuesLength = EcUtil.arrayLength(sValues);
                if (valuesLength > 0) {
                    Object[] oMinValue = null;
                    String sValue = EcUtil.convertNull(sValues[0]).trim().toLowerCase();
                    if (EcUtil.isNullEmpty(cSubSeparator)) {
                        oMinValue = new Object[]{sValue};
                    } else {
                        oMinValue = EcUtil.sSplit(sValue, cSubSeparator);
                    }
                    int minLength = EcUtil.arrayLength(oMinValue);
                    // A sub-field that fails to parse as a number has its stack trace printed, and
                    // the loop continues with the next sub-field.
                    if (startsNumeric || remainingAreNumeric) {
                        Object[] o = new Object[minLength];
                        for (int i = 0, l = minLength; i < l; i++) {
                            if ((i == 0 && startsNumeric) || (i > 0 && remainingAreNumeric)) {
                                try {
                                    o[i] = new Double(Double.parseDouble((String)oMinValue[i]));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }  // end-catch
                            } else {
                                o[i] = oMinValue[i];
                            }
                        }
                        oMinValue = o;
                    }
                    // Each later part goes through the same split and conversion as the first, so
                    // that the sub-fields being compared have matching types.
                    for (int i = 1; i < valuesLength; i++) {
                        Object[] o = null;
                        sValue = EcUtil.convertNull(sValues[i]).trim().toLowerCase();
                        if (EcUtil.isNullEmpty(cSubSeparator)) {
                            o = new Object[] {sValue};
                        } else {
                            o = EcUtil.sSplit(sValue, cSubSeparator);
                        }
                        int oLength = EcUtil.arrayLength(o);
                        if (startsNumeric || remainingAreNumeric) {
                            Object[] newO = new Object[oLength];
                            for (int j = 0, l = oLength; j < l; j++) {
                                if ((j == 0 && startsNumeric) || (j > 0 && remainingAreNumeric)) {
                                    try {
                                        newO[j] = new Double(Double.parseDouble((String)o[j]));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } // end-catch
                                } else {
                                    newO[j] = o[j];
                                }
                            }
                            o = newO;
                        }
                        int cmp = 0;
                        int minO = Math.min(minLength, oLength);
                        // Stops at the first differing sub-field. A part with fewer sub-fields
                        // that ties on all shared ones replaces the current minimum, so "4" beats
                        // "4:1".
                        for (int j = 0; cmp == 0 && j < minO; j++) {
                            if (EcUtil.isInstanceOf(Types.String_t, o[j]) && EcUtil.isInstanceOf(Types.String_t, oMinValue[j])) {
                                cmp = ((String)o[j]).compareTo((String)oMinValue[j]);
                            } else if (EcUtil.isInstanceOf(Types.Double_t, o[j]) && EcUtil.isInstanceOf(Types.Double_t, oMinValue[j])) {
                                cmp = ((Double)o[j]).compareTo((Double)oMinValue[j]);
                            } else if (EcUtil.isInstanceOf(Types.Comparable_t, o[j])) {
                                cmp = ((Comparable)o[j]).compareTo(oMinValue[j]);
                            }
                            if (cmp < 0 || (cmp == 0 && j == minO - 1 && oLength < minLength)) {
                                oMinValue = o;
                                minLength = oLength;
                            }
                        }
                    }
                    // Numbers are written back through EcUtil.valueOf and strings as they are, so
                    // the returned key may not match the original text exactly.
                    for (int i = 0; i < minLength; i++) {
                        if (i > 0) {
                            sReturn += (EcUtil.isNullEmpty(cSubSeparator) ? ":" : cSubSeparator);
                        }
                        sReturn += (EcUtil.isInstanceOf(Types.Double_t, oMinValue[i]) ? EcUtil.valueOf((Double)oMinValue[i]) : oMinValue[i].toString());
                    }
                }
            } else {
                sReturn = EcUtil.convertNull(s);
            }
            return sReturn;
        }

        /**
         * Builds the display label as the reference followed by an optional bracketed suffix.
         * Route, stop2See and container are each included when they are non-empty and bit position
         * 2 of parameter 162, 184 or 185 respectively is set.
         */
        public String toString() {
            String sReturn = reference;
            String sRoutes = getRoutes();
            String sStop2See = getStop2See();

            // Bits: 1 = route, 2 = stop2 see, 4 = container
            int displayData = 0;
            if (!EcUtil.isNullEmpty(sRoutes)) {
                if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(162))) {
                    displayData |= 1;
                }
            }
            if (!EcUtil.isNullEmpty(sStop2See)) {
                if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(184))) {
                    displayData |= 2;
                }
            }
            if (!EcUtil.isNullEmpty(containerRef)) {
                if (EcUtil.isBitSetAtPosition(2, ParameterSet.getInt(185))) {
                    displayData |= 4;
                }
            }

            // With exactly one part enabled, that part gets its own label; with several, they are
            // joined by '/' with no labels.
            if (displayData == 1) {
                sReturn += " [Route: " + sRoutes + "]";
            } else if (displayData == 2) {
                sReturn += " [Stop2 See: " + sStop2See + "]";
            } else if (displayData == 4) {
                sReturn += " [Container: " + containerRef + "]";
            } else if (displayData > 0) {
                sReturn += " [";
                String sDisplay = "";
                if ((displayData & 1) > 0) {
                    sDisplay = sRoutes;
                }
                if ((displayData & 2) > 0) {
                    if (sDisplay.length() > 0) {
                        sDisplay += "/";
                    }
                    sDisplay += sStop2See;
                }
                if ((displayData & 4) > 0) {
                    if (sDisplay.length() > 0) {
                        sDisplay += "/";
                    }
                    // A long container reference is shortened when the combined text would pass 20
                    // characters. Example: after "ROUTE1/STOP9/" (13 characters), the container
                    // "CNT-000123456" (13 characters) gives 26 > 20, so the code keeps max(3, 15 -
                    // 13) = 3 leading characters plus "..." plus the last two, which yields
                    // "ROUTE1/STOP9/CNT...56".
                    int cRLength = containerRef.length();
                    if (sDisplay.length() + cRLength > 20 && cRLength > 8) {
                        sDisplay += containerRef.substring(0, Math.max(3, 15 - sDisplay.length()));
                        sDisplay += "...";
                        sDisplay += containerRef.substring(cRLength - 2, cRLength);
                    } else {
                        sDisplay += containerRef;
                    }
                }
                sReturn += sDisplay + "]";
            }

            return sReturn;
        }
    }

    /**
     * Keeps the application through the PhotoDataHandler constructor, which also provides the app
     * and appData used throughout.
     */
    public CreateEventHandler(IApplication application) {
        super(application);
    }

    /**
     * Uses the static ApplicationData.app for callers that have no application reference.
     */
    public CreateEventHandler() {
        this(ApplicationData.app);
    }

    /**
     * Accepts either the eight-or-more-slot array from getStateOutput or a bare URI or String
     * source for the valid-reference list. The slots restore, in order: the reference source,
     * filter, location, event type, reason, piece, container list and order. The boxes must
     * already be loaded, because setChoiceboxIndex falls back to the first entry when a saved
     * index no longer fits.
     */
    public void loadStateInput(Object oInput) {
        if (EcUtil.isInstanceOf(Types.ObjectArray_t, oInput)) {
            Object[] inputObject = (Object[])oInput;
            if (EcUtil.arrayLength(inputObject) > 7) {
                // getStateOutput stores null in slot 0, so restoring saved state alone does not
                // reload the reference list.
                processValidReferences(25, inputObject[0]);
                if (EcUtil.isInstanceOf(Types.String_t, inputObject[1])) {
                    sValidRefFilter = (String)inputObject[1];
                }
                setChoiceboxIndex(cbLocation, inputObject[2]);
                setChoiceboxIndex(cbEventType, inputObject[3]);
                setChoiceboxIndex(cbEventReason, inputObject[4]);
                setChoiceboxIndex(cbPiece, inputObject[5]);
                if (EcUtil.isInstanceOf(Types.ObjectArray_t, inputObject[6])) {
                    loadContainer((Object[])inputObject[6]);
                }
                setChoiceboxIndex(cbOrderNumber, inputObject[7]);
            }
        } else {
            // Code 25 selects the gate used by processValidReferences: parameter 83 greater than
            // zero and no stop selected.
            processValidReferences(25, oInput);
        }
    }

    /**
     * Builds the array that loadStateInput reads back. Each index slot holds an Integer, or null
     * when its box is absent.
     */
    public Object getStateOutput() {
        Object[] oOutputObject = new Object[8];
        oOutputObject[0] = null;
        oOutputObject[1] = sValidRefFilter;

        // Save selected indices so we can restore them later
        if (cbLocation == null) {
            // Selected indices are saved rather than text, so the restore only picks the same
            // entries if the boxes are rebuilt in the same order.
            oOutputObject[2] = null;
        } else {
            oOutputObject[2] = new Integer(cbLocation.getSelectedIndex());
        }
        if (cbEventType == null) {
            oOutputObject[3] = null;
        } else {
            oOutputObject[3] = new Integer(cbEventType.getSelectedIndex());
        }
        if (cbEventReason == null) {
            oOutputObject[4] = null;
        } else {
            oOutputObject[4] = new Integer(cbEventReason.getSelectedIndex());
        }
        if (cbPiece == null) {
            oOutputObject[5] = null;
        } else {
            oOutputObject[5] = new Integer(cbPiece.getSelectedIndex());
        }
        // Save selected container index followed by the listed containers
        if (cbContainer != null) {
            // Slot 6 is laid out as the selected index followed by the real container names;
            // placeholder entries are skipped, so trailing cells can stay null. Example:
            // "--None--", "--New--", "C1" with index 2 selected gives [2, "C1", null, null].
            // loadContainer rebuilds the same order, so index 2 again selects C1.
            Object[] oContainers = new Object[cbContainer.size() + 1];
            oContainers[0] = new Integer(cbContainer.getSelectedIndex());
            int nCount = 1;
            for (int i = 0; i < cbContainer.size(); i++) {
                String s = cbContainer.getString(i);
                if (!EcUtil.isNullEmpty(s) && !"--None--".equals(s) && !"--New--".equals(s)) {
                    oContainers[nCount] = s;
                    nCount++;
                }
            }
            oOutputObject[6] = oContainers;
        } else {
            oOutputObject[6] = null;
        } // end-if (cbContainer <> null)
        if (cbOrderNumber == null) {
            oOutputObject[7] = null;
        } else {
            oOutputObject[7] = new Integer(cbOrderNumber.getSelectedIndex());
        }

        return oOutputObject;
    }

    /**
     * Empties and drops both reference tables; after this, checkValidRef treats every reference as
     * valid until a new list is processed.
     */
    public void deinit() {
        if (hValidReferences != null) {
            hValidReferences.clear();
            hValidReferences = null;
        }
        if (vValidReferences != null) {
            vValidReferences.removeAllElements();
            vValidReferences = null;
        }
    }

    /**
     * Only an Integer is applied; any other saved value leaves the box as it is.
     */
    private void setChoiceboxIndex(IChoiceBox cbBox, Object oIndex) {
        if (EcUtil.isInstanceOf(Types.Integer_t, oIndex)) {
            setChoiceboxIndex(cbBox, ((Integer)oIndex).intValue());
        }
    }

    /**
     * An index outside the box falls back to the first entry, and an empty box is left untouched.
     * Example: a saved index of 5 on a box that now has three entries selects index 0.
     */
    private void setChoiceboxIndex(IChoiceBox cbBox, int index) {
        if (cbBox != null) {
            if (index >= 0 && index < cbBox.size()) {
                cbBox.setSelectedIndex(index);
            } else if (cbBox.size() > 0) {
                cbBox.setSelectedIndex(0);
            }
        }
    }

    /**
     * Dispatches on the runtime type; any source that is neither a URI nor a String is ignored.
     */
    public void processValidReferences(int calledFrom, Object oSource) {
        if (EcUtil.isInstanceOf(Types.URI_t, oSource)) {
            processValidReferences(calledFrom, (URI)oSource);
        } else if (EcUtil.isInstanceOf(Types.String_t, oSource)) {
            processValidReferences(calledFrom, (String)oSource);
        }
    }

    /**
     * Reads the whole file at the URI path into a string and parses it, but only when the gate for
     * calledFrom passes (25: parameter 83 > 0 and no stop; 26: parameter 189 > 0). Any other code
     * reads nothing. The file is deleted afterwards in every case, whether or not it was read.
     */
    private void processValidReferences(int calledFrom, URI source) {
        if (source != null && !EcUtil.isNullEmpty(source.getPath())) {
            IFile file = null;
            InputStreamReader in = null;
            boolean read = false;
            switch (calledFrom) {
                case 25:
                    read = (ParameterSet.getInt(83) > 0 && !appData.isStopSelected());
                    break;
                case 26:
                    read = (ParameterSet.getInt(189) > 0);
                    break;
            }  // end-switch (expression)
            if (read) {
                try {
                    file = (IFile)Factory.getInstance(app.getPlatform(), Types.IFile_t, new String[] {source.getPath()});
                    if (file != null) {
                        long fileLength = file.length();
                        // The buffer's starting capacity is the file length, clamped to
                        // Integer.MAX_VALUE so that the cast to int cannot wrap to a negative
                        // value.
                        StringBuffer sbIn = new StringBuffer((int)(fileLength > Integer.MAX_VALUE ? Integer.MAX_VALUE : fileLength));
						in = new InputStreamReader(file.getInputStream());
                        char[] cBuffer = new char[8192];
                        int cLength = EcUtil.arrayLength(cBuffer);
						int len;
						// Reads 8192-character chunks until the reader returns -1.
						while ((len = in.read(cBuffer, 0, cLength)) > -1) {
							sbIn.append(cBuffer, 0, len);
						}  // end-while (read)
                        // The String overload checks the same gate again before it replaces the
                        // tables.
                        processValidReferences(calledFrom, sbIn.toString());
                    }  // end-if file is accessible
                } catch (Exception e) {
                    e.printStackTrace();
				} finally {
					// The reader is closed in finally so that a failed read does not leave the
					// stream open.
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}  // end-if need to read local file
            // The delete goes through the IFile when one was created, and falls back to the raw
            // URI when the factory failed or the gate skipped the read.
            if (file != null) {
                app.getDevice().deleteFile(file);
            } else {
                app.getDevice().deleteFile(source);
            }
        }
    }

    /**
     * Replaces the reference list from '^'-separated sections when the calledFrom gate allows, and
     * parses only section 0, which holds container and piece data. Both tables and the
     * missing-refs box are emptied first, so a failed parse leaves a partial or empty list rather
     * than old data.
     */
    private void processValidReferences(int calledFrom, String source) {
        boolean update = false;
        switch (calledFrom) {
            case 25:
                update = (ParameterSet.getInt(83) > 0 && !appData.isStopSelected());
                break;
            case 26:
                update = (ParameterSet.getInt(189) > 0);
                break;
        }  // end-switch (expression)

        if (update) {
            if (hValidReferences == null) {
                hValidReferences = new Hashtable();
            } else {
                hValidReferences.clear();
            }
            if (vValidReferences == null) {
                vValidReferences = new Vector();
            } else {
                vValidReferences.removeAllElements();
            }
            if (cbMissingRefs != null) {
                cbMissingRefs.deleteAll();
            }
            try {
                if (!EcUtil.isNullEmpty(source)) {
                    String[] sSplit = EcUtil.sSplit(source, "^");
                    for (int i = 0, l = EcUtil.arrayLength(sSplit); i < l; i++) {
                        switch (i) {
                            case 0:
                                parseValidPieceRefs(sSplit[0]);
                                break;
                        } // end-switch i
		            } // end-for i
                }

                // Now process saved event records
                if (appData.vEvents != null) {
                    // Saved events are applied after parsing so that pieces which already have an
                    // event of that type are not listed as missing; removeMissing is false because
                    // loadMissingRefs rebuilds the box next.
                    CreateEventItem eventItem;
                    for (int i = 0; i < appData.vEvents.size(); i++) {
                        eventItem = (CreateEventItem)appData.vEvents.elementAt(i);
                        flagEventCreatedForRef(eventItem.getEventRef(), eventItem.getEventTypeID(), false);
                    } // end-for i
                }

                // Must run after the flagging loop above, because it reads the event type IDs that
                // the loop just added to each piece.
                loadMissingRefs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses records separated by '~', whose fields are separated by '|'. Field 0 is the container
     * reference, which may be empty, and each later field describes one piece. In the newer format
     * a piece field has '!'-separated sub-fields: reference, '+'-separated event type IDs already
     * created, routes, manifests, drivers, stop2See, stop2Zone, orderID and pieceID. Example:
     * "C1|P1!E5+E7!R2+R1" gives container C1 with one piece P1, which already has events E5 and E7
     * and has sort route "r1".
     */
    private void parseValidPieceRefs(String source) {
        String[] sSplit = EcUtil.sSplit(source, "~");
        String[] sFields;
        Vector vItems;
        ValidReference item, container;
        String sValue;
        String sContainerRef;
        for (int i = 0, l1 = EcUtil.arrayLength(sSplit); i < l1; i++) {
            sFields = EcUtil.sSplit(sSplit[i], "|");
            container = null;
            vItems = null;
            sContainerRef = "";
            for (int j = 0, lj = EcUtil.arrayLength(sFields); j < lj; j++) {
                if (j == 0) {
                    sContainerRef = EcUtil.MobileDecode(sFields[0]);
                    if (!EcUtil.isNullEmpty(sContainerRef)) {
                        vItems = new Vector();
                        container = new ValidReference(sContainerRef, REF_TYPE_CONTAINER, vItems);
                        // A later record or piece with the same reference text replaces the
                        // earlier entry in the table, but the earlier object stays inside any
                        // container or list it was already added to.
                        hValidReferences.put(sContainerRef, container);
                    } else {
                        vItems = null;
                        container = null;
                    }
                } else {
                    // Older server format: each piece field is the reference followed by
                    // '!'-separated raw event type IDs; no container reference or sort data is
                    // stored, and pieces are appended in file order.
                    if (appData.ServerVersion < 2004090000L) {
                        String[] sSubSplit = EcUtil.sSplit(sFields[j], "!");
                        vItems = null;
                        for (int k = 0, lk = EcUtil.arrayLength(sSubSplit); k < lk; k++) {
                            if (k == 0) {
                                sValue = EcUtil.MobileDecode(sSubSplit[0]);
                                if (!EcUtil.isNullEmpty(sValue)) {
                                    vItems = new Vector();
                                    item = new ValidReference(sValue, REF_TYPE_PIECE, vItems);
                                    hValidReferences.put(sValue, item);
                                    vValidReferences.addElement(item);
                                    if (container != null) {
                                        container.vItems.addElement(item);
                                    }
                                } else {
                                    vItems = null;
                                }
                            } else if (vItems != null) {
                                if (!EcUtil.isNullEmpty(sSubSplit[k])) {
                                    vItems.addElement(sSubSplit[k]);
                                }
                            }  // end-if (k==0)
                        }  // end-for k
                    } else {
                        String[] sSubSplit = EcUtil.sSplit(sFields[j], "!");
                        int subLength = EcUtil.arrayLength(sSubSplit);
                        if (0 < subLength) {
                            String sPieceRef = EcUtil.MobileDecode(sSubSplit[0]);
                            if (!EcUtil.isNullEmpty(sPieceRef)) {
                                vItems = new Vector();
                                item = new ValidReference(sPieceRef, REF_TYPE_PIECE, vItems);
                                item.containerRef = sContainerRef;
                                hValidReferences.put(sPieceRef, item);
                                if (container != null) {
                                    container.vItems.addElement(item);
                                }
                                // Saved event records processed in caller
                                if (1 < subLength) {
                                    String[] sTypeSplit = EcUtil.sSplit(sSubSplit[1], "+");
                                    for (int k = 0, lk = EcUtil.arrayLength(sTypeSplit); k < lk; k++) {
                                        if (!EcUtil.isNullEmpty(sTypeSplit[k])) {
                                            vItems.addElement(sTypeSplit[k]);
                                        }
                                    }
                                }
                                if (2 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[2])) {
                                        sValue = EcUtil.convertNull(EcUtil.MobileDecode(sSubSplit[2]));
                                        // The display form uses commas, while the sort key is
                                        // computed from the original '+'-separated text.
                                        item.routes = sValue.replace('+', ',');
                                        item.sortRoute = ValidReference.getLowestSortValue(sValue, "+");
                                    }
                                }
                                if (3 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[3])) {
                                        sValue = EcUtil.convertNull(EcUtil.MobileDecode(sSubSplit[3]));
                                        // Manifest entries keep ':' between their numeric sequence
                                        // fields for sorting but show '-' in the display form.
                                        // Example: "12:3+4:7" displays as "12-3,4-7" and sorts by
                                        // [4,7], because 4 < 12.
                                        item.manifests = sValue.replace('+', ',').replace(':', '-');
                                        item.sortManifestSequence = ValidReference.getLowestSortValue(sValue, "+", true, ":", true);
                                    }
                                }
                                if (4 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[4])) {
                                        // Unlike routes and manifests, these fields have '+'
                                        // replaced before MobileDecode runs.
                                        item.drivers = EcUtil.MobileDecode(sSubSplit[4].replace('+', ','));
                                    }
                                }
                                if (5 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[5])) {
                                        item.stop2See = EcUtil.MobileDecode(sSubSplit[5].replace('+', ','));
                                    }
                                }
                                if (6 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[6])) {
                                        item.stop2Zone = EcUtil.MobileDecode(sSubSplit[6].replace('+', ','));
                                    }
                                }
                                if (7 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[7])) {
                                        item.orderID = sSubSplit[7];
                                    }
                                }
                                if (8 < subLength) {
                                    if (!EcUtil.isNullEmpty(sSubSplit[8])) {
                                        item.pieceID = sSubSplit[8];
                                    }
                                }

                                // Keep the piece list sorted
                                int nIndex = EcUtil.binarySearch(vValidReferences, 0, vValidReferences.size(), item);
                                if (nIndex < 0) {
                                    nIndex = (0 - nIndex) - 1;
                                }
                                if (nIndex > vValidReferences.size()) {
                                    nIndex = vValidReferences.size();
                                }
                                if (nIndex < 0) {
                                    nIndex = 0;
                                }
                                vValidReferences.insertElementAt(item, nIndex);
                            }  // end-if (sPieceRef <> null)
                        }  // end-if (0 < subLength)
                    } // end-if ServerVersion...
                }  // end-if (j == 0)
            }  // end-for j
        }  // end-for i
    }

    /**
     * Records that event type sTypeID now exists for a reference; a null or empty type means the
     * type currently selected in cbEventType. A piece gets the ID added once, and a container adds
     * it to each child piece. With removeMissing, the affected pieces also leave cbMissingRefs.
     * Nothing happens while cbEventType is null, even when a type is passed in.
     */
    protected void flagEventCreatedForRef(String sRef, String sTypeID, boolean removeMissing) {
        Object oRef;
        if (hValidReferences != null && cbEventType != null) {
            if (EcUtil.isNullEmpty(sTypeID)) {
                EventTypeItem eventType = getEventType();
                if (eventType != null) {
                    sTypeID = eventType.eventTypeID;
                }
            }
            oRef = hValidReferences.get(sRef);
            if (EcUtil.isInstanceOf(ValidReference.type, oRef)) {
                ValidReference ref = (ValidReference)oRef;
                if (!EcUtil.isNullEmpty(sTypeID)) {
                    switch (ref.refType) {
                        case REF_TYPE_PIECE:
                            if (ref.vItems != null && !ref.vItems.contains(sTypeID)) {
                                ref.vItems.addElement(sTypeID);
                            }
                            if (removeMissing) {
                                removeFromMissingRefs(ref);
                            }
                            break;
                        case REF_TYPE_CONTAINER:
                            if (ref.vItems != null) {
                                for (int i = 0; i < ref.vItems.size(); i++) {
                                    oRef = ref.vItems.elementAt(i);
                                    if (EcUtil.isInstanceOf(ValidReference.type, oRef)) {
                                        ValidReference piece = (ValidReference)oRef;
                                        if (piece.refType == REF_TYPE_PIECE) {
                                            if (piece.vItems != null && !piece.vItems.contains(sTypeID)) {
                                                piece.vItems.addElement(sTypeID);
                                            }
                                        }  // end-if (piece.refType == REF_TYPE_PIECE)
                                        if (removeMissing) {
                                            removeFromMissingRefs(piece);
                                        }
                                    }  // end-if (EcUtil.isInstanceOf(ValidReference.type, oRef))
                                }  // end-for (int i=0; i < ...)
                            }  // end-if (ref.vItems <> null)
                            break;
                    }  // end-switch (ref.refType)
                }  // end-if (!EcUtil.isNullEmpty(sTypeID))
            }  // end-if (EcUtil.isInstanceOf(ValidReference.type, oRef))
        }
    }   // end-flagEventCreatedForRef (String sRef)

    /**
     * Undoes the flag after an event is deleted, but only when no remaining saved event has the
     * same reference and type; if one does, the return inside the lock keeps the flag. The ID is
     * then removed from the piece or from every child piece of a container.
     */
    private void unflagEventCreatedForRef(String sRef, String sTypeID) {
        Object oRef = (hValidReferences != null && sRef != null ? hValidReferences.get(sRef) : null);
        if (!EcUtil.isInstanceOf(ValidReference.type, oRef) || EcUtil.isNullEmpty(sTypeID)) return;
        synchronized (appData.vEventsLock) {
            for (int i = 0; i < appData.vEvents.size(); i++) {
                CreateEventItem eventItem = (CreateEventItem)appData.vEvents.elementAt(i);
                if (sRef.equals(eventItem.getEventRef()) && sTypeID.equals(eventItem.getEventTypeID())) return;
            }
        }
        ValidReference ref = (ValidReference)oRef;
        Vector vRefs = new Vector();
        if (ref.refType == REF_TYPE_CONTAINER && ref.vItems != null) {
            vRefs = ref.vItems;
        } else {
            vRefs.addElement(ref);
        }
        for (int i = 0; i < vRefs.size(); i++) {
            Object o = vRefs.elementAt(i);
            if (EcUtil.isInstanceOf(ValidReference.type, o)) {
                ValidReference piece = (ValidReference)o;
                if (piece.refType == REF_TYPE_PIECE && piece.vItems != null) {
                    piece.vItems.removeElement(sTypeID);
                }
            }
        }
    }

    /**
     * Shows the selected type as "created X/Y", where Y is the number of pieces in
     * vValidReferences and X is Y minus the missing entries. Example: 10 pieces with 4 still
     * missing gives "created 6/10". The label is cleared when no type is selected.
     */
    private void setValidRefCounts() {
        if (lblValidRefCounts != null) {
            String sCounts = "";
            EventTypeItem eventType = getEventType();
            if (eventType != null) {
                if (vValidReferences != null && cbMissingRefs != null) {
                    int nLength = vValidReferences.size();
                    int nRemaining = cbMissingRefs.size();
                    sCounts = eventType + ": created " + EcUtil.valueOf(nLength - nRemaining) + "/" + EcUtil.valueOf(nLength);
                }
            }
            lblValidRefCounts.setText(sCounts);
        }
    }

    /**
     * Matches by object identity and walks backwards so that deleting an entry does not shift
     * indices still to be visited. It then reselects the first entry, disables an empty box and
     * refreshes the counts.
     */
    private void removeFromMissingRefs(ValidReference ref) {
        if (ref == null || cbMissingRefs == null) return;
        int nLength = cbMissingRefs.size();
        for (int i = nLength - 1; i >= 0; i--) {
            if (ref == cbMissingRefs.getObject(i)) {
                cbMissingRefs.delete(i);
            }
        }
        if (cbMissingRefs.size() > 0) {
            cbMissingRefs.setSelectedIndex(0);
        }
        cbMissingRefs.setEnabled(cbMissingRefs.size() > 0);
        setValidRefCounts();
    }

    /**
     * With a stop selected, the only entry is that stop's address, so the box ends up disabled.
     * Otherwise "--None--" is followed by each hub; the null object on "--None--" marks it as no
     * location.
     */
    public void loadLocations() {
        if (cbLocation != null) {
            cbLocation.deleteAll();
            StopItem stop;
            String sAdd = "--None--";
            if (appData.isStopSelected()) {
                stop = appData.getSelectedStop();
                cbLocation.append(stop.getAddress());
            } else {
                cbLocation.append(sAdd, null);  // If user didn't select a stop, user must select an HUB or "-- None --"
                Vector hubs = ParameterSet.getCurrent().getHubs();
                for (int i = 0; i < hubs.size(); i++) {
                    cbLocation.append(hubs.elementAt(i).toString());
                }
            }
            if (cbLocation.size() > 0) {
                cbLocation.setSelectedIndex(0);
            }
            cbLocation.setEnabled(cbLocation.size() > 1);
        }
    }

    public void loadEventTypes(boolean bInclBlank, boolean bInclNone) {
        loadEventTypes(cbEventType, bInclBlank, bInclNone);
    }

    /**
     * Adds the optional placeholders, then only the driver-creatable types. Each entry's object is
     * an Integer index into the full ParameterSet event type list, not its position in the box;
     * getEventType, loadEventReasons and setDefaultEvent all depend on this. Example: types [A
     * (not creatable), B, C] with a blank placeholder give "--Please Select--", B with object 1,
     * and C with object 2.
     */
    public void loadEventTypes(IChoiceBox cbBox, boolean bInclBlank, boolean bInclNone) {
        if (cbBox == null) return;
        cbBox.deleteAll();
        if (bInclBlank) {
            cbBox.append("--Please Select--", null);
        }
        if (bInclNone) {
            cbBox.append("--None--", null);
        }
        Vector eventTypes = ParameterSet.getCurrent().getEventTypes();
        EventTypeItem eventType;
        for (int i = 0; i < eventTypes.size(); i++) {
            eventType = (EventTypeItem)eventTypes.elementAt(i);
            if (eventType.driverCreateable.equals("1")) {
                cbBox.append(eventType.eventType, new Integer(i));
            }
        }
        if (cbBox.size() > 0) {
            cbBox.setSelectedIndex(0);
        }
        cbBox.setEnabled(cbBox.size() > 1);
    }

    /**
     * The default type ID comes from parameter 141.
     */
    public boolean setDefaultEvent() {
        String sID = ParameterSet.get(141);
        return setDefaultEvent(sID);
    }

    /**
     * Selects the box entry for event type sID by counting positions in the same way
     * loadEventTypes built the box. The first loop skips leading placeholders; "-1" selects
     * "--Please Select--" when it is present. Example: for "--Please Select--", "--None--", B, C
     * with C's ID, the first loop stops at index 2, A is skipped because it is not creatable, B
     * moves the index to 3, and C matches at 3. Returns whether a selection was made.
     */
    protected boolean setDefaultEvent(String sID) {
        boolean bSet = false;
        if (cbEventType != null && !EcUtil.isNullEmpty(sID)) {
            int index = 0;
            String sLabel;
            Vector eventTypes;
            EventTypeItem eventType;
            for (; index < cbEventType.size(); index++) {
                sLabel = cbEventType.getString(index);
                if ("--Please Select--".equals(sLabel)) {
                    if (sID.equals("-1")) {
                        cbEventType.setSelectedIndex(index);
                        bSet = true;
                        break;
                    }
                    continue;
                }
                if ("--None--".equals(sLabel)) {
                    continue;
                }
                break;
            }
            if (!bSet) {
                eventTypes = ParameterSet.getCurrent().getEventTypes();
                for (int i = 0; i < eventTypes.size(); i++) {
                    eventType = (EventTypeItem)eventTypes.elementAt(i);
                    if (eventType.driverCreateable.equals("1")) {
                        if (eventType.eventTypeID.equals(sID)) {
                            if (index < cbEventType.size()) {
                                cbEventType.setSelectedIndex(index);
                                bSet = true;
                                break;
                            }
                        }
                        index++;
                    }
                }  // end-for i
            }  // end-if (!bSet)
        }  // end-if (cbEventType <> null && !EcUtil.isNullEmpty(sID))
        return (bSet);
    }

    /**
     * Requires a selected stop and both boxes. It lists each piece of every job at the stop behind
     * "--None--" and adds one order number per job stop.
     */
    public void loadPiecesAndOrders() {
        if (0 <= appData.iStopIndex && cbPiece != null && cbOrderNumber != null) {
            cbPiece.deleteAll();
            cbOrderNumber.deleteAll();
            JobStopItem jobStop;
            PieceItem piece;
            cbPiece.append("--None--", null);
            // Load pieces associated with current stop
            for (int i = 0; i < appData.vJobStops.size(); i++) {
                jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
                if (jobStop.vStopIndex == appData.iStopIndex) {
                    for (int j = 0; j < jobStop.vPieces.size(); j++) {
                        piece = (PieceItem)jobStop.vPieces.elementAt(j);
                        cbPiece.append(piece.Reference,piece);
                    }  // end-for j
                    cbOrderNumber.append(jobStop.OrderNumber, jobStop);
                }
            }  // end-for i
            if (cbPiece.size() > 0) {
                cbPiece.setSelectedIndex(0);
            }
            int j = cbOrderNumber.size();
            // With several jobs, the default selection depends on mode and parameter 100. Outside
            // step and simple mode, "--None--" (index 0) is chosen, or "All Jobs" (index 1) when
            // the parameter is 1. In step or simple mode there is no "--None--", and the first job
            // (index 1) is chosen, or "All Jobs" (index 0) when the parameter is 1.
            if (j > 1) {
                cbOrderNumber.insert(0, SELECTION_ALL_JOBS, null);
                boolean bInStepMode = (inStepMode() || inSimpleMode());
                if (!bInStepMode) {
                    cbOrderNumber.insert(0, "--None--", null);
                }
                if (ParameterSet.getInt(100) != 1) {
                    cbOrderNumber.setSelectedIndex((bInStepMode ? 1 : 0));
                } else {
                    cbOrderNumber.setSelectedIndex((bInStepMode ? 0 : 1));
                }
            } else if (j > 0) {
                cbOrderNumber.setSelectedIndex(0);
            }
        }  // end-if (0 <= appData.iStopIndex
    }  // end-loadPiecesAndOrders()

    public void loadContainer() {
        loadContainer(null);
    }    // end-loadContainer()

    /**
     * Rebuilds cbContainer with "--None--" first. Only when showContainer is true does it add
     * "--New--", then containers from a saved slot-6 array, then containers on saved events, then
     * containers of pieces at the selected stop; hContainers drops repeats, so the first source to
     * name a container fixes its position. The selection comes from element 0 of the array, or 0
     * when there is no array.
     */
    public void loadContainer(Object[] oContainers) {
        if (cbContainer != null) {
            int nLength = EcUtil.arrayLength(oContainers);
            cbContainer.deleteAll();
            Hashtable hContainers = new Hashtable();
            String sCont = "--None--";
            hContainers.put(sCont, sCont);
            cbContainer.append(sCont);
            if (showContainer()) {
                sCont = "--New--";
                hContainers.put(sCont, sCont);
                cbContainer.append(sCont);

                // Next, pick up any containers previously listed
                for (int i = 1; i < nLength; i++) {
                    // Element 0 of the saved array is the selected index, so the names start at 1;
                    // the null gaps left by getStateOutput are skipped.
                    sCont = (EcUtil.isInstanceOf(Types.String_t, oContainers[i]) ? (String)oContainers[i] : null);
                    if (!EcUtil.isNullEmpty(sCont) && !hContainers.containsKey(sCont)) {
                        hContainers.put(sCont, sCont);
                        cbContainer.append(sCont);
                    } // end-if (!EcUtil.isNullEmpty(sCont) && ...
                } // end-for (i=1; i < ...

                // Next, pick up any containers used by created events
                synchronized (appData.vEventsLock) {
                    // The saved-event list is read under vEventsLock, as the other readers here
                    // do, because events can be added or removed while the box is being built.
                    CreateEventItem eventItem;
                    for (int i = 0; i < appData.vEvents.size(); i++) {
                        eventItem = (CreateEventItem)appData.vEvents.elementAt(i);
                        sCont = eventItem.getContainerRef();
                        if (!EcUtil.isNullEmpty(sCont) && !hContainers.containsKey(sCont)) {
                            hContainers.put(sCont, sCont);
                            cbContainer.append(sCont);
                        } // end-if (!EcUtil.isNullEmpty(sCont) && ...
                    }
                }
                // Next, pick up any containers already associated with the
                // currently selected stop
                if (appData.isStopSelected()) {
                    JobStopItem jobStop;
                    PieceItem piece;
                    for (int i = 0; i < appData.vJobStops.size(); i++) {
                        jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
                        if (jobStop.vStopIndex == appData.iStopIndex) {
                            for (int j = 0; j < jobStop.vPieces.size(); j++) {
                                piece = (PieceItem)jobStop.vPieces.elementAt(j);
                                // Add ContainerReference if not empty
                                if (piece.ContainerReference.length() > 0) {
                                    if (!hContainers.containsKey(piece.ContainerReference)) {
                                        hContainers.put(piece.ContainerReference,piece.ContainerReference);
                                        cbContainer.append(piece.ContainerReference);
                                    } // end-if (!hContainers.containsKey(...
                                } // end-if (piece.ContainerReference.length() > 0 ...
                            }  // end-for j
                        } // end-if (jobStop.vStopIndex == appData.iStopIndex)
                    }  // end-for i
                } //  if (appData.isStopSelected())
            }
            hContainers.clear();

            // The saved index is applied without a range check and assumes the rebuilt box has the
            // same order as when it was saved.
            cbContainer.setSelectedIndex((nLength > 0 && EcUtil.isInstanceOf(Types.Integer_t, oContainers[0]) ? ((Integer)oContainers[0]).intValue() : 0));
        } // end-if (cbContainer <> null)

    }

    /**
     * Resolves the selected event type through the Integer index stored by loadEventTypes;
     * placeholders have no Integer, so the reasons are left as they are. The reasons box is
     * enabled only when it offers more than one choice.
     */
    public void loadEventReasons() {
        if (cbEventType != null) {
            Object oIndex = cbEventType.getSelectedObject();
            if (EcUtil.isInstanceOf(Types.Integer_t, oIndex)) {
                int nIndex = ((Integer)oIndex).intValue();
                if (nIndex >= 0) {
                    EventTypeItem eventType = (EventTypeItem)ParameterSet.getCurrent().getEventTypes().elementAt(nIndex);
                    loadEventReasons(eventType);
                    if (cbEventReason != null) {
                        cbEventReason.setEnabled(cbEventReason.size() > 1);
                    }
                }
            }
        }
    }

    /**
     * Adds each reason of the type that suits the selected stop, then "--Other--" in step mode,
     * which enterButtonPressed and toggleNoteStepMode treat as a free-text choice.
     */
    public void loadEventReasons(EventTypeItem eventType) {
        if (cbEventReason != null) {
            cbEventReason.deleteAll();
            if (eventType != null) {
                StopItem selectedStop = appData.getSelectedStop();
                EventReason[] reasons = eventType.getReasons(appData);
                for (int i = 0, l = EcUtil.arrayLength(reasons); i < l; i++) {
                    boolean match = true;  // assume match if customer ID, site code and service are empty
                    // A reason restricted by customer, site code or service is kept only if at
                    // least one job at the stop matches every non-empty restriction; a mismatch
                    // jumps to the next job. Example: a reason with only siteCode "S1" is kept
                    // when any job's siteCode is "S1". With no stop selected, every reason is
                    // kept.
                    if (selectedStop != null &&
                            (!EcUtil.isNullEmpty(reasons[i].customerID) || !EcUtil.isNullEmpty(reasons[i].siteCode) || !EcUtil.isNullEmpty(reasons[i].service))) {
                        match = false;
	                    for (int j = 0; !match && j < selectedStop.vJobStops.size(); j++) {
	                        JobStopItem jobStop = (JobStopItem)selectedStop.vJobStops.elementAt(j);
		                    if (!EcUtil.isNullEmpty(reasons[i].customerID)) {
			                    match = reasons[i].customerID.equals(EcUtil.valueOf(jobStop.CustomerID));
			                    if (!match) {
				                    continue;
			                    }
		                    }
		                    if (!EcUtil.isNullEmpty(reasons[i].siteCode)) {
			                    match = reasons[i].siteCode.equals(jobStop.siteCode);
			                    if (!match) {
				                    continue;
			                    }
		                    }  // end-if (!EcUtil.isNullEmpty(reasons[i].siteCode))
		                    if (!EcUtil.isNullEmpty(reasons[i].service)) {
			                    match = reasons[i].service.equals(jobStop.getService());
		                    }
                        }  // end-for (int j=0; !match && j < selectedStop.vJobStops.size(); j++)
                    }  // end-if (selectedStop != null && ...
                    if (match) {
                        cbEventReason.append(reasons[i]);
                    }
                }  // end-for (int i=0, l=EcUtil.arrayLength(reasons); i < l; i++)
            }  // end-if (eventType != null)
            if (inStepMode()) {
                cbEventReason.append("--Other--");
            }
            if (cbEventReason.size() > 0) {
                cbEventReason.setSelectedIndex(0);
            }
        }
    }

    /**
     * Display format 1 is used in step mode and 0 otherwise; the lock is held for the whole
     * rebuild so that the list cannot change while it is copied.
     */
    public void loadCreatedEvents() {
        synchronized (appData.vEventsLock) {
	        if (inStepMode()) {
	            loadCreatedEvents(appData.vEvents, 1);
		    } else {
	            loadCreatedEvents(appData.vEvents, 0);
		    }
        }
    }

    /**
     * Selects the last entry, which is the most recently added event.
     */
    protected void loadCreatedEvents(Vector vCreatedEvents, int format) {
        if (cbCreatedEvents != null) {
            cbCreatedEvents.deleteAll();
            IEventItem event;
            for (int i = 0; i < vCreatedEvents.size(); i++) {
                event = (IEventItem)vCreatedEvents.elementAt(i);
                cbCreatedEvents.append(event.getDisplayString(format), event);
            }
            if (cbCreatedEvents.size() > 0) {
                cbCreatedEvents.setSelectedIndex(cbCreatedEvents.size() - 1);
            }
            cbCreatedEvents.setEnabled(cbCreatedEvents.size() > 0);
        }
    }

    /**
     * Lists each piece in vValidReferences whose vItems does not yet contain the selected event
     * type ID, in vValidReferences order. With no type selected, or a type with an empty ID, the
     * box stays empty. Counts are refreshed before the box is enabled or disabled.
     */
    protected void loadMissingRefs() {
        if (cbMissingRefs != null) {
            cbMissingRefs.deleteAll();
            boolean bSet = false;
            if (vValidReferences != null) {
                EventTypeItem eventType = getEventType();
                if (eventType != null && !EcUtil.isNullEmpty(eventType.eventTypeID)) {
                    Object o;
                    ValidReference ref;
                    Vector vItems;
                    for (int i = 0; i < vValidReferences.size(); i++) {
                        o = vValidReferences.elementAt(i);
                        if (EcUtil.isInstanceOf(ValidReference.type, o)) {
                            ref = (ValidReference)o;
                            if (ref.refType == REF_TYPE_PIECE && cbEventType != null) {
                                boolean add = true;
                                vItems = ref.vItems;
                                if (vItems != null) {
                                    for (int j = 0; add && j < vItems.size(); j++) {
                                        if (eventType.eventTypeID.equals((String)vItems.elementAt(j))) {
                                            // Event already created for this ref for the event type selected
                                            add = false;
                                        }
                                    }  // end-for j
                                }
                                if (add) {
                                    cbMissingRefs.append(ref);
                                }
                            } // end-if (ref.refType == REF_TYPE_PIECE ...
                        } // end-if (EcUtil.isInstanceOf(ValidReference.type, o))
                    }  // end-for i
                }
            }
            setValidRefCounts();
            int nLength = cbMissingRefs.size();
            if (nLength > 0) {
                bSet = true;
                cbMissingRefs.setSelectedIndex(0);
            }
            cbMissingRefs.setEnabled(bSet);
        } // end-if (cbMissingRefs <> null)
    }

    protected EventTypeItem getEventType() {
        return (getEventType(cbEventType));
    }

    /**
     * Returns null for the placeholder entries, for any entry whose object is not an Integer, and
     * for a negative index; otherwise it returns the event type at that index in the full
     * ParameterSet list.
     */
    protected EventTypeItem getEventType(IChoiceBox cbBox) {
        if (cbBox != null) {
            String sType = cbBox.getSelectedString();
            if (!"--Please Select--".equals(sType) && !"--None--".equals(sType)) {
                Object o = cbBox.getSelectedObject();
                if (EcUtil.isInstanceOf(Types.Integer_t, o)) {
                    int index = ((Integer)o).intValue();
                    if (index >= 0) {
                        return ((EventTypeItem)ParameterSet.getCurrent().getEventTypes().elementAt(index));
                    }
                }
            }
        }
        return (null);
    }

    /**
     * Reasons are reloaded only when a stop is selected, and the missing-refs list always follows
     * the new type. In the normal layout the reason box and the note field swap, so that without a
     * stop, or with no reasons, the note field is shown.
     */
    public void eventTypeChanged() {
        boolean bHasReasons = false;
        if (appData.isStopSelected()) {
            loadEventReasons();
            if (cbEventReason.size() > 0) {
                bHasReasons = true;
            }
        }
        loadMissingRefs();
        if (!inStepMode() && !inSimpleMode()) {
            cbEventReason.setVisible(bHasReasons);
            tfNote.setVisible(!bHasReasons);
        }
    }

    /**
     * Turns a reference into {orderID, pieceIDs} pairs, with piece IDs joined by '+'. For a
     * container, consecutive child pieces are grouped by orderID, so an order that appears in two
     * separate runs yields two pairs. Example: children (O1,p1), (O1,p2), (O2,p3) give
     * [{O1,"p1+p2"}, {O2,"p3"}]. A null reference gives an empty Vector.
     */
    protected Vector getOrderPieceData(ValidReference ref) {
        Vector vData = new Vector();
        if (ref == null) return (vData);
        String[] sData = new String[2];
        if (ref.refType == REF_TYPE_CONTAINER) {
            Object oItem;
            ValidReference item;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ref.vItems.size(); i++) {
                oItem = ref.vItems.elementAt(i);
                if (EcUtil.isInstanceOf(ValidReference.type, oItem)) {
                    item = (ValidReference)oItem;
                    if (item.refType == REF_TYPE_PIECE) {
                        if (sData[0] == null) {
                            sData[0] = EcUtil.convertNull(item.orderID);
                        }
                        if (!sData[0].equals(item.orderID)) {
                            // Order number changed
                            sData[1] = sb.toString();
                            // A group is closed each time the order changes; the closing group
                            // after the loop is added only when its order ID is non-empty.
                            vData.addElement(sData);
                            sData = new String[]{EcUtil.convertNull(item.orderID), null};
                            sb.setLength(0);
                        }
                        if (sb.length() > 0) {
                            sb.append("+");
                        }
                        sb.append(item.pieceID);
                    }  // end-if (item.refType == REF_TYPE_PIECE)
                }  // end-if (EcUtil.isInstanceOf(ValidReference.type, oItem))
            }  // end-for (int i=0; i < ref.vItems.size(); i++)
            if (!EcUtil.isNullEmpty(sData[0])) {
                sData[1] = sb.toString();
                vData.addElement(sData);
            }
        } else if (ref.refType == REF_TYPE_PIECE) {
            sData[0] = ref.orderID;
            sData[1] = ref.pieceID;
            vData.addElement(sData);
        }
        return (vData);
    }  // end-getOrderPieceData(ValidReference ref)

    /**
     * Decides whether the reference is acceptable and then creates the events. It is always
     * accepted after Override All, without a list, with a stop selected, or when parameter 83 is
     * not positive; otherwise the text must be a key in hValidReferences. For a valid reference,
     * addEvent runs once per order group, and the result is true if any call added an event.
     */
    private void checkValidRef(final String sEventRef, final String sNewPiece, final IChoiceBox cbEventType, final String sLocation,
                               final String sNotes, final String sJobStopID, final String sPiece, final String sContainer,
                               final String sAlias, final IChoiceBox cbCreatedEvents, final String sEventSource) {
        // When the reference is missing from the table, ref stays null, so vOrderPieceData is
        // empty and the override buttons below always take the single-event branch.
        boolean bValidRef = (bAllowInvalidRefs || hValidReferences == null || appData.isStopSelected() ||
                ParameterSet.getInt(83) <= 0);
        ValidReference ref = null;
        if (!bValidRef) {
            Object o = hValidReferences.get(sEventRef);
            bValidRef = (o != null);
            if (EcUtil.isInstanceOf(ValidReference.type, o)) {
                ref = (ValidReference)o;
            }
        }
        final Vector vOrderPieceData = getOrderPieceData(ref);
        if (bValidRef) {
            int i, k;
            boolean bAdded = false;
            if (vOrderPieceData.size() > 0) {
                String sOrder;
                String sPieceRef;
                String[] sData;
                for (i = 0, k = vOrderPieceData.size(); i < k; i++) {
                    try {
                        sData = (String[])vOrderPieceData.elementAt(i);
                        sOrder = EcUtil.convertNull(sData[0]);
                        sPieceRef = EcUtil.convertNull(sData[1]);
                        // A failure in one group has its stack trace printed and does not stop the
                        // remaining groups.
                        bAdded |= addEvent(sEventRef, sNewPiece, cbEventType, sLocation, sNotes, sOrder, sJobStopID,
                                sPieceRef, sPiece, sContainer, sAlias, cbCreatedEvents, sEventSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }  // end-for i
            } else {
                bAdded = addEvent(sEventRef, sNewPiece,  cbEventType, sLocation, sNotes, "",
                             sJobStopID, "", sPiece, sContainer, sAlias, cbCreatedEvents, sEventSource);

            }
            // Each path, including the dialog buttons, ends in addEventFinished exactly once, so
            // the form is reset even when nothing was added.
            addEventFinished(bAdded, cbEventType);
        } else if (ParameterSet.getInt(177) > 0) {
            // Cancel closes the prompt without creating anything but still resets the form through
            // addEventFinished(false).
            ButtonListener buttonListenerAbort = new ButtonListener() {
                public void buttonPressed(Object input) {
                    addEventFinished(false, cbEventType);
               }
            };
            ButtonListener buttonListenerOverride = new ButtonListener() {
                public void buttonPressed(Object input) {
                    boolean bAdded = false;
                    if (vOrderPieceData.size() > 0) {
                        String sOrder;
                        String sPieceRef;
                        String[] sData;
                        for (int i = 0, k = vOrderPieceData.size(); i < k; i++) {
                            try {
                                sData = (String[])vOrderPieceData.elementAt(i);
                                sOrder = EcUtil.convertNull(sData[0]);
                                sPieceRef = EcUtil.convertNull(sData[1]);
                                bAdded |= addEvent(sEventRef, sNewPiece, cbEventType, sLocation, sNotes, sOrder, sJobStopID,
                                        sPieceRef, sPiece, sContainer, sAlias, cbCreatedEvents, sEventSource);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }  // end-for i
                    } else {
                        bAdded = addEvent(sEventRef, sNewPiece,  cbEventType, sLocation, sNotes, "",
                                     sJobStopID, "", sPiece, sContainer, sAlias, cbCreatedEvents, sEventSource);
                    }
                    addEventFinished(bAdded, cbEventType);
                }
            };
            // Override All behaves like Override but first sets bAllowInvalidRefs, so later
            // references skip the lookup.
            ButtonListener buttonListenerOverrideAll = new ButtonListener() {
                public void buttonPressed(Object input) {
                    boolean bAdded = false;
                    bAllowInvalidRefs = true;
                    if (vOrderPieceData.size() > 0) {
                        String sOrder;
                        String sPieceRef;
                        String[] sData;
                        for (int i = 0, k = vOrderPieceData.size(); i < k; i++) {
                            try {
                                sData = (String[])vOrderPieceData.elementAt(i);
                                sOrder = EcUtil.convertNull(sData[0]);
                                sPieceRef = EcUtil.convertNull(sData[1]);
                                bAdded |= addEvent(sEventRef, sNewPiece, cbEventType, sLocation, sNotes, sOrder, sJobStopID,
                                        sPieceRef, sPiece, sContainer, sAlias, cbCreatedEvents, sEventSource);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }  // end-for i
                    } else {
                        bAdded = addEvent(sEventRef, sNewPiece,  cbEventType, sLocation, sNotes, "",
                                     sJobStopID, "", sPiece, sContainer, sAlias, cbCreatedEvents, sEventSource);
                    }
                    addEventFinished(bAdded, cbEventType);
                }
            };
            // Parameter 177 greater than zero offers the override prompt, and the value 2 adds the
            // Override All button; otherwise the user only gets an OK message.
            boolean bOverrideAll = (ParameterSet.getInt(177) == 2);
            app.showDialog(21, "Invalid Reference", "No matching reference found",
                new ButtonSpec.Cancel(buttonListenerAbort),
                new ButtonSpec("Override", buttonListenerOverride),
                (bOverrideAll ? new ButtonSpec("Override All", buttonListenerOverrideAll) : null),
                null, "MobileNvcfgSoundScanOnPieceNotFound", 2, -1);
        } else {
            app.showOkDialog(21, "Invalid Reference", "No matching reference found",
                "MobileNvcfgSoundScanOnPieceNotFound", 2, -1);
            addEventFinished(false, cbEventType);
        }  //  if (...) {...} else {...}
    }  //  checkValidRef(sEventRef, sNewPiece)

    /**
     * Reads the reference, event type and selected piece before resetSelections clears or resets
     * them; reversing this order would lose the values. When events were added, it counts the
     * event on the piece and opens a supplemental form if one is configured and any forms exist;
     * otherwise it returns to step 0 or refocuses the entry field, then shows details for the
     * reference.
     */
    private void addEventFinished(boolean bAdded, IChoiceBox cbEventType) {
        String sEventRef = (tfReference != null ? tfReference.getText() : null);
        EventTypeItem eventType = getEventType(cbEventType);
        String sEventTypeID = (eventType != null ? eventType.eventTypeID : null);
        Object o = (cbPiece != null ? cbPiece.getSelectedObject() : null);
        PieceItem piece = (EcUtil.isInstanceOf(PieceItem.type, o) ? (PieceItem)o : null);
        resetSelections();
        if (bAdded && piece != null) {
            piece.eventCount++;
        }
        Object form = SupplementalFormHandler.getConfig(4, sEventTypeID, (piece != null ? piece.PieceTypeID : null));
        if (bAdded && form != null && SupplementalForm.vAllForms.size() > 0) {
            app.transitionState(37, form);
        } else {
            if (inStepMode()) {
                step = 0;
                setStep();
            } else {
                if (!inSimpleMode()) {
                    if (tfAlias != null && ParameterSet.getInt(183) == 2) {
                        tfAlias.requestFocus();
                    } else {
                        tfReference.requestFocus();
                    }
                }
            }
            // Now check for output values...
            if (bAdded) {
                displayReferenceInfo(sEventRef);
            }
        }
    }

    /**
     * Gathers the rest of the form before validation. The location is the selected text; the alias
     * is taken only when it is shown; a container placeholder becomes "". With a stop selected,
     * the job stop ID comes from the selected piece, or from the selected order when no piece is
     * chosen.
     */
    public void addEvent(String sEventRef, String sNewPiece, String sNote, String sEventSource) {
        String sLocation = (cbLocation != null ? cbLocation.getSelectedString() : "");
        String sAlias = (showAlias() ? tfAlias.getText() : "");
        String sContainer = (showContainer() ? cbContainer.getSelectedString() : null);
        sContainer = (EcUtil.isNullEmpty(sContainer) || "--None--".equals(sContainer) || "--New--".equals(sContainer) ? "" : sContainer);

        String sJobStopID = "";
        String sPiece = null;
        if (0 <= appData.iStopIndex) {
            Object o = (cbPiece != null ? cbPiece.getSelectedObject() : null);
            if (EcUtil.isInstanceOf(PieceItem.type, o)) {
                PieceItem piece = (PieceItem)o;
                sJobStopID = piece.JobStopID;
                sPiece = cbPiece.getSelectedString();
            } else {
                if (cbOrderNumber != null) {
                    o = cbOrderNumber.getSelectedObject();
                    if (EcUtil.isInstanceOf(JobStopItem.type, o)) {
                        JobStopItem jobStop = (JobStopItem)o;
                        sJobStopID = jobStop.JobStopID;
                    }
                }
            }
        }

        checkValidRef(sEventRef, sNewPiece, cbEventType, sLocation, sNote, sJobStopID, sPiece, sContainer, sAlias,
                cbCreatedEvents, sEventSource);
    }  // end-addEvent(String sEventRef, String sNewPiece)

    /**
     * Builds and stores the CreateEventItem records. Nothing is added when there is no stop and
     * the reference is empty, or when no real event type is selected. When the type has
     * sendMessage set, a text summary is built and queued after a successful add.
     */
    public boolean addEvent(String sEventRef, String sNewPiece, IChoiceBox cbEventType, String sLocation,
                             String sNotes, String sOrderNum, String sJobStopID, String sPieceNum, String sPiece,
                             String sContainer, String sAlias, IChoiceBox cbCreatedEvents, String sEventSource) {
        boolean bAdded = false;
        if (!appData.isStopSelected() && sEventRef.length() <= 0) return (bAdded);
        EventTypeItem eventType = getEventType(cbEventType);
        if (eventType == null) return (bAdded);  // No valid event type selected
        String sMsg = null;
        if (eventType.sendMessage > 0) {  // We'll send a message with details
            sMsg = "EventType: " + eventType.eventType + "\nNote: " + sNotes;
        }  // end-if (eventType.sendMessage > 0)

        Object o = null;
        String sOrder = null;
        if (cbOrderNumber != null) {
            sOrder = cbOrderNumber.getSelectedString();
        }
        String sJobs = "";
        // "All Jobs" with no piece creates one event for every job in the order box. Only the
        // first successful add passes cbCreatedEvents, so that box gets one entry.
        if (SELECTION_ALL_JOBS.equals(sOrder) && EcUtil.isNullEmpty(sPiece)) {
            String s;
            int i, k;
            for (i = 0, k = cbOrderNumber.size(); i < k; i++) {
                s = cbOrderNumber.getString(i);
                if (!SELECTION_ALL_JOBS.equals(s) && !"--None--".equals(s)) {
                    o = cbOrderNumber.getObject(i);
                    if (EcUtil.isInstanceOf(JobStopItem.type, o)) {
                        JobStopItem jobStop = (JobStopItem)o;
                        CreateEventItem eventItem;
                        // Servers below this version threshold take the photo URIs directly; newer
                        // ones take a photo count, and the photos are committed afterwards through
                        // commitPhotosToSend.
                        if (appData.ServerVersion < 1801120000L) {
                            eventItem = new CreateEventItem(jobStop.JobStopID, sPiece, eventType,
                                    sLocation, sNotes, sEventRef, sNewPiece, appData.iStopIndex >= 0, sEventSource, photoURIs);
                        } else {
                            eventItem = new CreateEventItem(jobStop.JobStopID, sPiece, sContainer, sAlias, eventType,
                                    sLocation, sNotes, sEventRef, sNewPiece, appData.iStopIndex >= 0, sEventSource,
                                    getNumPhotos());
                        }
                        bAdded |= addEvent(eventItem, (bAdded ? null : cbCreatedEvents));
                        // sJobs collects each event's temporary ID, joined with '!', so that the
                        // committed photos attach to every event created here.
                        sJobs += (sJobs.length() > 0 ? "!" : "") + eventItem.getTempID();
                        if (sMsg != null && (!EcUtil.isNullEmpty(s) || !EcUtil.isNullEmpty(jobStop.JobStopID))) {
                            sMsg += "\n";
                            if (!EcUtil.isNullEmpty(s)) {
                                sMsg += "Order: " + s + ", ";
                            }
                            if (!EcUtil.isNullEmpty(jobStop.JobStopID)) {
                                sMsg += "JobStopID: " + jobStop.JobStopID;
                            }
                        }
                    }  // end-if (EcUtil.isInstanceOf(JobStopItem.type, o))
                }  // end-if (!SELECTION_ALL_JOBS.equals(s) && !"--None--".equals(s))
            }  // end-for (int i=0, k=cbOrderNumber.size(); i < k; i++)
        } else {
            CreateEventItem eventItem;
            if (appData.ServerVersion < 1801120000L) {
                eventItem = new CreateEventItem(sJobStopID, sPiece, eventType,
                        sLocation, sNotes, sEventRef, sNewPiece, appData.iStopIndex >= 0, sEventSource, photoURIs);
            } else {
                eventItem = new CreateEventItem(sOrderNum, sJobStopID, sPieceNum, sPiece, sContainer, sAlias,
                        eventType, sLocation, sNotes, sEventRef, sNewPiece, appData.iStopIndex >= 0, sEventSource,
                        getNumPhotos());
            }
            bAdded = addEvent(eventItem, cbCreatedEvents);
            sJobs += (sJobs.length() > 0 ? "!" : "") + eventItem.getTempID();
            String sStopJobName = null;
            String sStopJobAddr = null;
            if (sMsg != null) {
                // Placeholder order text is dropped so that the order number of the matching job
                // stop can be used instead.
                if (SELECTION_ALL_JOBS.equals(sOrder) || "--None--".equals(sOrder)) {
                    sOrder = null;
                }
                if (!EcUtil.isNullEmpty(sJobStopID)) {
                    for (int i = 0; i < appData.vJobStops.size(); i++) {
                        JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
                        if (jobStop.JobStopID.equals(sJobStopID)) {
                            sStopJobName = jobStop.getName();
                            sStopJobAddr = jobStop.getAddrString();
                            if (sOrder == null) {
                                sOrder = jobStop.OrderNumber;
                            }
                            break;
                        }
                    }
                }
                if (!EcUtil.isNullEmpty(sStopJobName)) {
                    sMsg += "\nName: " + sStopJobName;
                }
                // The message shows the chosen location, or the job stop address when no location
                // was chosen.
                if (EcUtil.isNullEmpty(sLocation) || "--None--".equals(sLocation)) {
                    if (!EcUtil.isNullEmpty(sStopJobAddr)) {
                        sMsg += "\nAddress: " + sStopJobAddr;
                    }
                } else {
                    sMsg += "\nLocation: " + sLocation;
                }
                if (!EcUtil.isNullEmpty(sOrder) || !EcUtil.isNullEmpty(sJobStopID)) {
                    sMsg += "\n";
                    if (!EcUtil.isNullEmpty(sOrder)) {
                        sMsg += "Order: " + sOrder + ", ";
                    }
                    if (!EcUtil.isNullEmpty(sJobStopID)) {
                        sMsg += "JobStopID: " + sJobStopID;
                    }
                }
            }  // if (sMsg <> null)
        }
        if (bAdded) {
            if (appData.ServerVersion >= 1801120000L) {
                commitPhotosToSend(6, sJobs, true);
            }
            // photoURIs is cleared only after a successful add, so photos taken for a failed
            // attempt stay for the next try.
            photoURIs = null;
            if (!EcUtil.isNullEmpty(sMsg) && appData.messageHandler != null) {
                appData.messageHandler.queueMessageToSend(sMsg);
            }
        }
        // NOTE: caller will see if supplemental form needs to be created
        return (bAdded);
	} // end-addEvent(String sEventRef, String sNewPiece, IChoiceBox cbEventType, String sLocation, String sNotes)
	
    /**
     * Stores and saves the event. Only when a created-events box is given does it append the
     * event, select it and flag its reference with the currently selected type; the batch loop in
     * addEvent passes null for later items, which skips this step for them.
     */
    protected boolean addEvent(CreateEventItem eventItem, IChoiceBox cbCreatedEvents) {
        if (eventItem != null) {
            appData.addEvent(eventItem);
            appData.saveEvents();
            if (cbCreatedEvents != null) {
                cbCreatedEvents.append(eventItem.getDisplayString((inStepMode() ? 1 : 0)), eventItem);
                cbCreatedEvents.setSelectedIndex(cbCreatedEvents.size() - 1);
                cbCreatedEvents.setEnabled(cbCreatedEvents.size() > 0);
                // May be re-entering event...
                flagEventCreatedForRef(eventItem.getEventRef(), null, true);
            }  // end-if (cbCreatedEvents <> null)
            return (true);
        } else {
            return (false);
        }
    }

    /**
     * Removes the selected event from appData under the lock, then from the box. It reselects the
     * last entry, unflags the reference and rebuilds the missing list when there is one, and saves
     * the event list.
     */
    public void removeSelectedEvent() {
        if (cbCreatedEvents != null) {
            Object oEvent = cbCreatedEvents.getSelectedObject();
            if (oEvent != null) {
                try {
                    synchronized (appData.vEventsLock) {
                        appData.vEvents.removeElement(oEvent);
                    }
                    cbCreatedEvents.delete(cbCreatedEvents.getSelectedIndex());
                    int nLength = cbCreatedEvents.size();
                    if (nLength > 0) {
                        cbCreatedEvents.setSelectedIndex(cbCreatedEvents.size() - 1);
                    }
                    cbCreatedEvents.setEnabled(cbCreatedEvents.size() > 0);
                    if (cbMissingRefs != null && EcUtil.isInstanceOf(CreateEventItem.type, oEvent)) {
                        CreateEventItem eventItem = (CreateEventItem)oEvent;
                        unflagEventCreatedForRef(eventItem.getEventRef(), eventItem.getEventTypeID());
                        loadMissingRefs();
                    }  // end-if (cbMissingRefs <> null)
                    appData.saveEvents();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setValidRefCounts();
            }  // end-if (oEvent <> null)
        }  // end-if (cbCreatedEvents <> null)
    }  // end-removeSelectedEvent()

    public Vector getEventsForStop() {
        return (getEventsForStop(appData.iStopIndex));
    }

    /**
     * Collects the job stop IDs at the given stop index, then returns the saved events whose job
     * stop ID is one of them. Returns an empty Vector when the index is negative or not below
     * vJobStops.size().
     */
    public Vector getEventsForStop(int nStopIndex) {
        Vector vEvents = new Vector();
        if (!(0 <= nStopIndex && nStopIndex < appData.vJobStops.size())) return (vEvents);
        Hashtable hJobStopIDs = new Hashtable();
        JobStopItem jobStop;
        for (int i = 0; i < appData.vJobStops.size(); i++) {
            jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
            if (jobStop.vStopIndex == nStopIndex) {
                hJobStopIDs.put(jobStop.JobStopID, "");
            }
        }  // end-for i
        synchronized (appData.vEventsLock) {
            CreateEventItem event;
	        for (int i = 0; i < appData.vEvents.size(); i++) {
	            event = (CreateEventItem)appData.vEvents.elementAt(i);
	            if (!EcUtil.isNullEmpty(event.getJobStopID()) && hJobStopIDs.get(event.getJobStopID()) != null) {
	                vEvents.addElement(event);
	            }
	        }
        }
        hJobStopIDs.clear();
        return (vEvents);
    }  // end-getEventsForStop(nIndex)

    /**
     * Sets up one of three layouts. Step mode defers to setStep; simple mode hides everything
     * except event type, note and created events; the normal layout with a stop shows piece and
     * order and labels the entry field "New Piece:". Without a stop, only the reference entry path
     * is shown.
     */
    public void initializeUI(boolean bInitFocus) {
        if (appData.isStopSelected()) {
            if (inStepMode()) {
                setStep();
            } else if (inSimpleMode()) {
                cbLocation.setEnabled(false);
                cbLocation.setVisible(false);
                cbPiece.deleteAll();
                cbPiece.setEnabled(false);
                cbPiece.setVisible(false);
                cbOrderNumber.setEnabled(false);
                cbOrderNumber.setVisible(false);
                cbEventReason.setEnabled(false);
                cbEventReason.setVisible(false);
                tfReference.setEnabled(false);
                tfReference.setVisible(false);
                cbCreatedEvents.setEnabled(cbCreatedEvents.size() > 0);
                tfNote.setVisible(true);
                btnBack.setText("Back");
                btnEnter.setText("Enter");
            } else {
                lblReference.setText("New Piece:");
                cbPiece.setVisible(true);
                cbPiece.setEnabled(true);
                cbOrderNumber.setVisible(true);
                cbOrderNumber.setEnabled(true);
                btnBack.setText("Done");
                btnEnter.setText("Enter");
            }
        } else {
            lblReference.setText("Reference:");
            cbEventReason.setVisible(false);
            tfNote.setVisible(true);
            cbPiece.deleteAll();
            cbPiece.setEnabled(false);
            cbPiece.setVisible(false);
            cbOrderNumber.deleteAll();
            cbOrderNumber.setEnabled(false);
            cbOrderNumber.setVisible(false);
            btnBack.setText("Done");
            btnEnter.setText("Enter");
        }
        if (bInitFocus) {
            setInitialFocus();
        }
    }  //  initializeUI(bInitFocus)

    /**
     * The default event type is applied before choosing focus. Step mode sets its focus in setStep
     * instead.
     */
    public void setInitialFocus() {
        setDefaultEvent();
        if (inSimpleMode()) {
            if (cbEventType != null && cbEventType.isEnabled()) {
                cbEventType.requestFocus();
            } else if (tfNote != null) {
                tfNote.requestFocus();
            }
        } else if (!inStepMode()) {
            if (cbLocation != null && cbLocation.isEnabled()) {
                cbLocation.requestFocus();
            } else if (cbEventType != null && cbEventType.isEnabled()) {
                cbEventType.requestFocus();
            } else if (tfAlias != null && ParameterSet.getInt(183) == 2) {
                tfAlias.requestFocus();
            } else if (tfReference != null) {
                tfReference.requestFocus();
            }
        }
    }  //  setInitialFocus()

    /**
     * Both mode checks require a selected stop, so without one the handler always uses the normal
     * layout regardless of parameter 76.
     */
    public boolean inSimpleMode() {
        return (appData.iStopIndex >= 0 && ParameterSet.getInt(76) == SIMPLE_MODE);
    }

    public boolean inStepMode() {
        return (appData.iStopIndex >= 0 && ParameterSet.getInt(76) == STEP_MODE);
    }

    /**
     * In step mode, the note field appears only on the reason step and only when "--Other--" is
     * chosen; the selected reason otherwise serves as the note.
     */
    public void toggleNoteStepMode() {
        if (inStepMode()) {
            if (step == 2 && "--Other--".equals(cbEventReason.getSelectedString())) {
                tfNote.setVisible(true);
                tfNote.requestFocus();
            } else {
                tfNote.setVisible(false);
            }
        }
    }

    public int getStep() {
        return (step);
    }

    /**
     * Clamps step and shows one group of widgets per step: 0 shows the event type and created
     * events, 1 the container and piece, 2 the reason (and the note for "--Other--"), and 3 the
     * reference, alias, scan and photo. Location and order stay hidden throughout. The button
     * labels switch to "Done" at step 0 and "Enter" at the last step.
     */
    protected void setStep() {
        if (step < 0) {
            step = 0;
        } else if (step > LAST_STEP) {
            step = LAST_STEP;
        }
        cbLocation.setVisible(false);
        cbOrderNumber.setVisible(false);
        cbEventType.setVisible(step == 0);
        cbCreatedEvents.setVisible(step == 0);
        cbCreatedEvents.setEnabled(step == 0 && cbCreatedEvents.size() > 0);
        if (cbContainer != null) {
            cbContainer.setVisible(step == 1);
        }
        cbPiece.setVisible(step == 1);
        cbEventReason.setVisible(step == 2);
        toggleNoteStepMode();
        tfReference.setVisible(step == 3);
        if (tfAlias != null) {
            tfAlias.setVisible(step == 3 && showAlias());
        }
        if (step == 3) {
            // When parameter 183 is 2 and the alias is empty, the alias is entered before the
            // reference.
            if (tfAlias != null && tfAlias.isVisible() && ParameterSet.getInt(183) == 2 &&
                    EcUtil.isNullEmpty(tfAlias.getText())) {
                tfAlias.requestFocus();
            } else {
                tfReference.requestFocus();
            }
        }
        btnBack.setText(step == 0 ? "Done" : "Back");
        btnEnter.setText(step == LAST_STEP ? "Enter" : "Next");
        if (btnScan != null) {
            btnScan.setVisible(step == 3);
        }
        if (btnPhoto != null) {
            btnPhoto.setVisible(step == 3);
        }
    }  //  setStep()

    /**
     * Shows stored details for a reference after an event is created, but only without a stop and
     * with parameter 83 positive. Each detail is included when bit position 1 of its parameter
     * (162, 164, 165, 186, 184 or 185) is set. A single detail gets its own title; several are
     * listed one per line under a generic title.
     */
    private void displayReferenceInfo(String sRef) {
        if (EcUtil.isNullEmpty(sRef) || (ParameterSet.getInt(83) <= 0) || appData.isStopSelected()) {
            return;
        }
        Object result = null;
        if (hValidReferences != null) {
            result = hValidReferences.get(sRef);
        }
        if (EcUtil.isInstanceOf(ValidReference.type, result)) {
            ValidReference ref = (ValidReference)result;
            String sDetails = "";
            String sTitle = null;
            String sRoute = (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(162)) ? ref.getRoutes() : "");
            String sManifests = (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(164)) ? ref.getManifests() : "");
            String sDrivers = (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(165)) ? ref.getDrivers() : "");
            String sStop2Zone = (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(186)) ? ref.getStop2Zone() : "");
            String sStop2See = (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(184)) ? ref.getStop2See() : "");
            String sContainerRef = (EcUtil.isBitSetAtPosition(1, ParameterSet.getInt(185)) ? ref.containerRef : "");
            int nDetails = 0;
            if (!EcUtil.isNullEmpty(sRoute)) {
                sTitle = "Route for \"" + sRef + "\": ";
                nDetails++;
                sDetails = sRoute;
            }
            if (!EcUtil.isNullEmpty(sManifests)) {
                sTitle = "Manifest for \"" + sRef + "\": ";
                nDetails++;
                sDetails = sManifests;
            }
            if (!EcUtil.isNullEmpty(sDrivers)) {
                sTitle = "Driver for \"" + sRef + "\": ";
                nDetails++;
                sDetails = sDrivers;
            }
            if (!EcUtil.isNullEmpty(sStop2Zone)) {
                sTitle = "Stop2 Zone for \"" + sRef + "\": ";
                nDetails++;
                sDetails = sStop2Zone;
            }
            if (!EcUtil.isNullEmpty(sStop2See)) {
                sTitle = "Stop2 See for \"" + sRef + "\": ";
                nDetails++;
                sDetails = sStop2See;
            }

            if (!EcUtil.isNullEmpty(sContainerRef)) {
                sTitle = "Container for \"" + sRef + "\": ";
                nDetails++;
                sDetails = sContainerRef;
            }

            if (nDetails > 1) {
                // Count of details already written, to separate them by new lines
                int nShown = 0;
                // nShown counts the lines already written so that the last line gets no newline.
                // Example: with only route and container, the result is "Route: R1\n" and then
                // "Container: C1", because the check nShown + 1 < 2 fails.
                sTitle = "Reference \"" + sRef + "\": ";
                if (!EcUtil.isNullEmpty(sRoute)) {
                    sDetails = "Route: " + sRoute + (1 < nDetails ? "\n" : "");
                    nShown = 1;
                } else {
                    sDetails = "";
                }
                sDetails += (!EcUtil.isNullEmpty(sManifests) ? "Manifest: " + sManifests + (++nShown < nDetails ? "\n" : "") : "");
                sDetails += (!EcUtil.isNullEmpty(sDrivers) ? "Driver: " + sDrivers + (++nShown < nDetails ? "\n" : "") : "");
                sDetails += (!EcUtil.isNullEmpty(sStop2Zone) ? "Stop2 Zone: " + sStop2Zone + (++nShown < nDetails ? "\n" : "") : "");
                sDetails += (!EcUtil.isNullEmpty(sStop2See) ? "Stop2 See: " + sStop2See + (++nShown < nDetails ? "\n" : "") : "");
                sDetails += (!EcUtil.isNullEmpty(sContainerRef) ? "Container: " + sContainerRef + (nShown + 1 < nDetails ? "\n" : "") : "");
            }

            if (!EcUtil.isNullEmpty(sDetails)) {
                app.showOkDialog(63, sTitle, sDetails);
            }
        }  // end-if (EcUtil.isInstanceOf(ValidReference.type, result))
    }

    /**
     * The alias field requires the widget, a layout other than simple mode, and parameter 183
     * greater than zero; the value 2 also moves focus to the alias.
     */
    public boolean showAlias() {
        return (tfAlias != null && !inSimpleMode() && ParameterSet.getInt(183) > 0);
    }

    /**
     * Container handling requires the widget, a layout other than simple mode, and parameter 154
     * greater than zero.
     */
    public boolean showContainer() {
        return (cbContainer != null && !inSimpleMode() && ParameterSet.getInt(154) > 0);
    }

    /**
     * Reacts to "--New--" being chosen by prompting for a container name and setting the flag that
     * redirects scans. The optional barcode listener adds a Scan button.
     */
    public void newContainerSelected(final ButtonListener buttonListenerBarcode) {
        if (showContainer()) {
            if ("--New--".equals(cbContainer.getSelectedString())) {
                ButtonListener buttonListenerOk = new ButtonListener() {
                    public void buttonPressed(Object input) {
                        bBarcodeScanIsNewContainer = false;
                        if (EcUtil.isInstanceOf(Types.String_t, input)) {
                            String s = EcUtil.trimBarcodeSuffixes((String)input);
                            addNewContainer(s, false);
                        }
                    }
                };
                ButtonListener buttonListenerCancel = new ButtonListener() {
                    public void buttonPressed(Object input) {
                        bBarcodeScanIsNewContainer = false;
                        cbContainer.setSelectedIndex(previousContainerIndex);
                    }
                };

                bBarcodeScanIsNewContainer = true;
                if (buttonListenerBarcode == null) {
                    app.showDialog(29, null, "Enter New Container",
                        new ButtonSpec.Ok(buttonListenerOk),
                        new ButtonSpec.Cancel(buttonListenerCancel));
                } else {
                    app.showDialog(29, null, "Enter New Container",
                        new ButtonSpec.Ok(buttonListenerOk),
                        new ButtonSpec.Cancel(buttonListenerCancel),
                        new ButtonSpec("Scan", buttonListenerBarcode),
                        "", null, -1, -1);
                }
            }  // end-if ("--New--".equals(cbContainer.getSelectedString()))
        }
    }

    /**
     * Validates a new container name. An empty name restores the previous selection. A name that
     * the configured expression matches, or any name when no expression is configured, is appended
     * trimmed and selected. If the pattern text is "double entry", a scanned value is accepted as
     * is and a typed one must be re-entered identically. Any other failure shows an error and
     * restores the previous selection.
     */
    public void addNewContainer(final String sContainer, boolean bByScan) {
        bBarcodeScanIsNewContainer = false;
        if (EcUtil.isNullEmpty(sContainer)) {
            cbContainer.setSelectedIndex(previousContainerIndex);
            return;
        }
        IRegularExpression regExp = ParameterSet.getCurrent().getNewContainerRegExp();
        if (regExp == null || regExp.match(sContainer) != null) {
            int nIndex = cbContainer.append(sContainer.trim(), null);
            cbContainer.setSelectedIndex(nIndex);
            return;
        }
        if ("double entry".equalsIgnoreCase(regExp.getPattern())) {
            if (bByScan) {
                int nIndex = cbContainer.append(sContainer, null);
                cbContainer.setSelectedIndex(nIndex);
            } else {
                ButtonListener buttonListenerOk = new ButtonListener() {
                    public void buttonPressed(Object input) {
                        int nSelect = previousContainerIndex;
                        if (EcUtil.isInstanceOf(Types.String_t, input)) {
                            String s = EcUtil.trimBarcodeSuffixes((String)input);
                            if (sContainer.equals(s)) {
                                nSelect = cbContainer.append(sContainer, null);
                            } else {
                                app.showOkDialog(53, "Container NOT added", "Container values do not match", "", 2, -1);
                            }
                        }
                        cbContainer.setSelectedIndex(nSelect);
                    }
                };
                ButtonListener buttonListenerCancel = new ButtonListener() {
                    public void buttonPressed(Object input) {
                        cbContainer.setSelectedIndex(previousContainerIndex);
                    }
                };

                app.showDialog(54, "Validate Container", "Re-enter Container",
                    new ButtonSpec.Ok(buttonListenerOk),
                    new ButtonSpec.Cancel(buttonListenerCancel), "");
            }
        } else {
            app.showOkDialog(53, "Invalid Container", sContainer + " is not a valid container value");
            cbContainer.setSelectedIndex(previousContainerIndex);
        }
    }

    /**
     * Returns the event type to the default when parameter 142 is positive, otherwise to the first
     * entry in step mode. The piece goes back to "--None--", and the text fields are cleared;
     * cbPiece, tfNote and tfReference must be set.
     */
    protected void resetSelections() {
        if (ParameterSet.getInt(142) > 0) {
            setDefaultEvent();
        } else {
            if (inStepMode() && cbEventType.size() > 0) {
                cbEventType.setSelectedIndex(0);
            }
        }
        if (cbPiece.size() > 0) {
            cbPiece.setSelectedIndex(0);  // -- None --
        }

        tfNote.setText("");
        tfReference.setText("");
        if (tfAlias != null) {
            tfAlias.setText("");
        }
    }  // end-resetSelection()

    /**
     * Checks run in this order: a fake GPS fix that is not allowed rejects the entry, a type must
     * be chosen, and the reference must match the configured expression when there is one. With a
     * stop, a piece or order is required, and the typed text becomes the new piece rather than the
     * reference. Without a stop, the text is the reference itself.
     */
    public void enterButtonPressed(boolean scanned) {
        String sEventSource = (scanned ? "Scan" : "Man");
        IRegularExpression regExp = ParameterSet.getCurrent().getCreateEventRegExp();
        IGPS gps = app.getDevice().getGPS();
        GPSFix fix = (gps != null ? gps.getLastKnownLocation() : null);
        if (fix != null && fix.bIsFakeLocation && !gps.allowFakeLocations()) {
            app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
            resetSelections();
            return;
        }

        if ("--Please Select--".equals(cbEventType.getSelectedString()) || cbEventType.getSelectedString() == null) {
            app.showOkDialog(42, null, "Please select an event");
            cbEventType.requestFocus();
            return;
        }
        if (regExp == null || regExp.match(tfReference.getText()) != null) {
            if (appData.isStopSelected()) {
                if ("--None--".equals(cbPiece.getSelectedString()) || cbPiece.getSelectedString() == null) {
                    if ("--None--".equals(cbOrderNumber.getSelectedString()) || cbOrderNumber.getSelectedString() == null) {
                        app.showOkDialog(2, null, "Please select the job that this event applies to");
                        cbOrderNumber.requestFocus();
                        return;
                    }
                }

                String sNotes = tfNote.getText();
                if (inStepMode()) {
                    // In step mode the chosen reason replaces the note unless it is "--Other--";
                    // in the normal layout a visible reason box always replaces it.
                    if (!"--Other--".equals(cbEventReason.getSelectedString())) {
                        sNotes = cbEventReason.getSelectedString();
                    }  // end-if (!"--Other--".equals(cbEventReason.getSelectedString()))
                } else if (cbEventReason.isVisible()) {
                    sNotes = cbEventReason.getSelectedString();
                }
                addEvent("", tfReference.getText(), sNotes, sEventSource);
            } else {
                addEvent(tfReference.getText(), "", tfNote.getText(), sEventSource);
            }
        } else {
            app.showOkDialog(35, null, "Invalid Reference", "MobileNvcfgSoundBarcodeScannerError", 3, -1);
            resetSelections();
            tfReference.setText("");
            return;
        }
    }  // end-enterButtonPressed()

    /**
     * Scans are ignored in simple mode and go to container entry while that dialog is open. They
     * are used as a reference only outside step mode or on the last step. When the alias comes
     * first, the first scan fills the alias and moves focus; otherwise the scan fills the
     * reference and submits it as a scanned entry.
     */
    public void onReadBarcode(final String s) {
        if (inSimpleMode()) {
            return;
        } else if (bBarcodeScanIsNewContainer) {
            addNewContainer(s, true);
        } else if (!inStepMode() || step == LAST_STEP) {
            if (tfAlias != null && ParameterSet.getInt(183) == 2 && !tfReference.hasFocus() &&
                    EcUtil.isNullEmpty(tfAlias.getText())) {
                tfAlias.setText(s);
                tfReference.requestFocus();
            } else {
                tfReference.setText(s);
                enterButtonPressed(true);
            }
        }
    }  //  onReadBarcode(String s)

    /**
     * In step mode this steps back and returns false, keeping the screen. Otherwise it discards
     * the pending photos, leaves the screen and returns true.
     */
    public boolean btnBackPressed() {
        if (inStepMode() && step != 0) {
            step = step - 1;
            setStep();
        } else {
            removeAllPhotos(true);
            app.transitionState(4);
            return true;
        }  //  if (...) {...} else ...
        return false;
    }

    /**
     * Simple mode creates the event and leaves the screen in one press; note that the transition
     * runs even when enterButtonPressed rejected the input. Step mode before the last step only
     * advances, and requires an event type. Any other case submits the form.
     */
    public void btnEnterPressed() {
        if (inSimpleMode()) {
            if ("--Please Select--".equals(cbEventType.getSelectedString()) || cbEventType.getSelectedString() == null) {
                app.showOkDialog(42, null, "Please select an event");
                cbEventType.requestFocus();
                return;
            }
            enterButtonPressed(false);
            app.transitionState(4);
        } else if (inStepMode() && step != LAST_STEP) {
            if ("--Please Select--".equals(cbEventType.getSelectedString()) || cbEventType.getSelectedString() == null) {
                app.showOkDialog(42, null, "Please select an event");
                cbEventType.requestFocus();
                return;
            }
            step++;
            setStep();
        } else {
            enterButtonPressed(false);
        }  //  if (...) {...} else if (...) {...} ...
    }  //  btnEnterPressed()
}  //  class CreateEventHandler
