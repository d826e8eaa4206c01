/*
 * Runs a scan-on or scan-off screen for the selected stop. A typed or scanned reference is looked
 * up in hPieceReferences, an index of the stop's pieces and containers. Matched pieces are marked
 * scanned and filed under containers, and the outcome becomes sounds, dialogs and choice-box
 * updates. processScanOnOff calls matchReference, which chooses the _old or _new path by parameter
 * 196; both paths read the index that hashPieceReferences builds and that later edits keep
 * current. When the exact lookup fails, the code may try partial matching by piece format, then a
 * system-generated placeholder piece, and finally processPieceNotFound. The scan mode fixes the
 * piece action ("P" or "D") and status ("+" or "-") that the searches and completion checks
 * compare against.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.Factory;
import com.vallaria.mobile.GPSFix;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IGPS;
import com.vallaria.mobile.IRegularExpression;
import com.vallaria.mobile.IRegularExpressionMatch;
import com.vallaria.mobile.IState;
import com.vallaria.mobile.Types;
import com.vallaria.mobile.ui.ButtonListener;
import com.vallaria.mobile.ui.ButtonSpec;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ITextField;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Three hooks at the end of the class return fixed defaults: no selected container, setSelectedDL
 * returning true, and showContainer returning false. The container-setting and duplicate logic
 * depends on these answers.
 */
public class ScanOnOffHandler extends DataHandler {

	/**
	 * The refType values used by the _old hashing and matching: 0 keys a piece by its
	 * ContainerReference and 1 by its own Reference. getHashKeyForRefType returns "" for any other
	 * value, which callers treat as no key.
	 */
	public static final int
		CONTAINER_REF = 0,
		PIECE_REF = 1;

	/**
	 * The scan mode picks the action and status pairs in the constructor. Only MODE_SCAN_ON gives
	 * "P" and "+". Any other value, MODE_SCAN_OFF included, gives "D" and "-".
	 */
	public static final int
		MODE_SCAN_OFF = 0,
		MODE_SCAN_ON = 1;

	/**
	 * processPieceNotFound acts only on PROMPT_MODE_MATCH and PROMPT_MODE_MATCH_NEVER_ADD.
	 * PROMPT_MODE_CREATE turns off container matching, partial matching and status setting in the
	 * match methods.
	 */
	public static final int
		PROMPT_MODE_MATCH = 0,
		PROMPT_MODE_ADD = 1,
		PROMPT_MODE_MATCH_ASK_ADD = 2,
		PROMPT_MODE_MATCH_AUTO_ADD = 3,
		PROMPT_MODE_MATCH_ALWAYS_ADD = 4,
		PROMPT_MODE_MATCH_NEVER_ADD = 5,
		PROMPT_MODE_CREATE = 6;

	/**
	 * The numeric order matters to ScanProcessingResult.update. 0 (not found) counts as no result
	 * yet, and 1 (processed) overrides any other result.
	 */
	public static final int
		PIECE_NOT_FOUND = 0,
		PROCESSED_PIECE = 1,
		PIECE_ALREADY_PROCESSED = 2,
		NO_DUPLICATES = 3,
		PIECE_FORMAT_INVALID = 4;

	/**
	 * Fixed at construction. It picks the action and status strings, the parameter pairs (66/67,
	 * 126/127, 146/147, 107/117, 46/47) and the sound keys.
	 */
	protected int scanMode;

	protected int promptMode;

	public boolean bAutoAdd = false;

	protected CreateEventHandler createEventHandler;

	/**
	 * A piece is handled in this mode only if its PieceAction equals this string.
	 */
	protected String scanModePieceAction;

	/**
	 * The status a piece shows once scanned in this mode. findSystemGeneratedPiece,
	 * replaceSystemGeneratedPiece and checkAllPiecesScanned compare against it.
	 */
	protected String scanModePieceActionStatus;

	/**
	 * hashPieceReferences sets this to true when any piece at the stop has format ID 1, 3 or 4. It
	 * gates partial matching in both match paths.
	 */
	protected boolean bPieceFormatIdSpecified = false;

	/**
	 * The cap on cbScanned entries. addToScanned deletes the oldest entries beyond it, and
	 * loadScanned stops filling at it.
	 */
	public int displayScannedMax = 50;

	/**
	 * Whether the current reference came from a barcode scanner. loadStateInput restores it from
	 * slot 0 and getUIValues saves it there. processPartialMatch reads this field rather than its
	 * caller's flag.
	 */
	public boolean bFromBarcodeScanner = false;

	protected String currentBarcodeScan = "";

	/**
	 * Index keyed by getHashKeyForRef. On the _old path a value is a single PieceItem or a Vector
	 * of pieces. On the _new path a value is a PieceItem or a Container tree node. It is created
	 * lazily and rebuilt in full by hashPieceReferences.
	 */
	protected Hashtable hPieceReferences;

	/**
	 * Compiled format-4 patterns, keyed by their pattern text so each pattern is compiled only
	 * once per rebuild.
	 */
	protected Hashtable hRegExPieceFormatID4;

	/**
	 * Compiled on first use in getPartialMatchData and reused afterwards. It is reset to null if
	 * compilation throws, so the next call retries.
	 */
	protected IRegularExpression regExPieceFormatID1;

	protected IRegularExpression regExPieceFormatID3;

	/**
	 * Passed to OK dialogs so that closing them puts focus back in the reference field, ready for
	 * the next scan.
	 */
	protected ButtonListener pieceRefFocusListener;
	
	// UI
	public ITextField tfPieceReference;
	/**
	 * Any of these widgets may be null, and most methods check before use. processScanOnOff and
	 * processMatch read tfPieceReference without a check, so they need it set.
	 */
	public ITextField tfPieceQuantity;
	public ITextField tfPieceAlias;
	public IChoiceBox cbEventType;
	public IChoiceBox cbPieceType;
	public IChoiceBox cbMissingPieces;
	public IChoiceBox cbScanned;

	public ScanOnOffHandler() {
		super();
	}

	/**
	 * The state is kept for output when a not-found piece goes to the add screen. The listener is
	 * built once here and shared by every dialog that should refocus the reference field.
	 */
	public ScanOnOffHandler(IApplication app, IState state, int scanMode, int promptMode) {
		super(app);
		this.state = state;
		// Initialize some modes
		this.scanMode = scanMode;
		this.promptMode = promptMode;
		scanModePieceAction = (scanMode == MODE_SCAN_ON) ? "P" : "D";
		scanModePieceActionStatus = (scanMode == MODE_SCAN_ON) ? "+" : "-";
		pieceRefFocusListener = new ButtonListener() {
			public void buttonPressed(Object extra) {
				setDefaultFocus();
			}
		};
	}

	@Override
	public void loadStateInput(Object input) {
		if ((input != null) && (EcUtil.isInstanceOf(Types.ObjectArray_t, input))) {
			Object[] inputs = (Object[])input;
			int iNumInputs = EcUtil.arrayLength(inputs);
			if ((iNumInputs > 0) && (EcUtil.isInstanceOf(Types.Boolean_t, inputs[0])))
				bFromBarcodeScanner = ((Boolean)inputs[0]).booleanValue();
			if ((iNumInputs > 1) && (EcUtil.isInstanceOf(Types.String_t, inputs[1]))) {
				if (tfPieceReference != null)
					tfPieceReference.setText((String)inputs[1]);
			}
			// Set the event type and piece ref choiceboxes
			if (iNumInputs > 2)
				setChoiceboxIndex(cbEventType, inputs[2]);
			if (iNumInputs > 3)
				setChoiceboxIndex(cbScanned, inputs[3]);
			if (iNumInputs > 4)
				setChoiceboxIndex(cbMissingPieces, inputs[4]);
		}
		// The rebuild runs after the widgets are restored, so matching starts from the current
		// stop's pieces.
		hashPieceReferences();
	}

	/**
	 * Applies an index only if it is an Integer within the box's bounds. For example, 5 on a
	 * three-item box, or a null slot, leaves the current selection alone.
	 */
	protected void setChoiceboxIndex(IChoiceBox cb,	Object values)
    {
        if ((cb != null) && (EcUtil.isInstanceOf(Types.Integer_t, values)))
        {
            int iEventTypeIndex = ((Integer)values).intValue();
            if ((iEventTypeIndex >= 0) && (iEventTypeIndex < cb.size()))
                cb.setSelectedIndex(iEventTypeIndex);
        }
    }

	@Override
	public Object[] getUIValues() {
		Object[] outputs = new Object[5];
		outputs[0] = bFromBarcodeScanner ? EcUtil.TRUE : EcUtil.FALSE;
		outputs[1] = (tfPieceReference != null) ? tfPieceReference.getText() : "";
		outputs[2] = (cbEventType != null) ? new Integer(cbEventType.getSelectedIndex()) : null;
		outputs[3] = (cbScanned != null) ? new Integer(cbScanned.getSelectedIndex()) : null;
		outputs[4] = (cbMissingPieces != null) ? new Integer(cbMissingPieces.getSelectedIndex()) : null;
		return outputs;
	}

	/**
	 * Built on first use and then reused for both event creation and loading event types.
	 */
	protected CreateEventHandler getCreateEventHandler() {
		if (createEventHandler == null)
			createEventHandler = new CreateEventHandler(app);
		return createEventHandler;
	}

  /**
   * Scanning on reads parameter 66 and scanning off reads 67, and only the value 1 allows
   * automatic events. clearReference reads the same parameter and treats the value 2 differently.
   */
  public boolean allowCreateEvent() {
    switch (scanMode) {
      case MODE_SCAN_OFF:
        return ParameterSet.getInt(67) == 1;
      case MODE_SCAN_ON:
        return ParameterSet.getInt(66) == 1;
      default:
        return false;
    }
  }

	/**
	 * Both match paths call this with a null linked stop, so the source comes from the piece. The
	 * address is taken from the first job stop whose JobStopID equals the piece's, and stays "" if
	 * none matches. Nothing happens without permission, an event-type box or a piece.
	 */
	protected void createEvent(JobStopItem linkedJobStop, PieceItem piece) {
		if ((!allowCreateEvent()) || (cbEventType == null) || (piece == null))
			return;

		String sAddress = "";
		String sSourceId = "";
		if (linkedJobStop == null) {
			sSourceId = piece.JobStopID;
			for (int j = 0; j < appData.vJobStops.size(); j++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
				if (jobStop.JobStopID.equals(piece.JobStopID)) {
					sAddress = jobStop.getAddress();
					break;
				}
			}
		}
		else {
			sAddress = linkedJobStop.getAddress();
			sSourceId = linkedJobStop.JobStopID;
		}

		// The event uses the selected event type and the piece reference as its piece and is
		// tagged "Auto". The handler decides what happens next.
		getCreateEventHandler().addEvent("", "", cbEventType, sAddress, "", "", sSourceId, "", piece.Reference, "", "", null, "Auto");
	}

	/**
	 * Needs appData.iStopIndex to be a valid index into appData.vStops.
	 */
	public String getTitle() {
		return ((StopItem)appData.vStops.elementAt(appData.iStopIndex)).getAddress();
	}
	
	public String getSelectedContainer(){
		return getSelectedContainer(true);
	}

	/**
	 * Used by the _old path for piece-reference matches. The trimmed parent-level selection is
	 * applied unless it is empty or one of the sentinel entries "--None--" or "--New--". A piece
	 * may take it if its ContainerReference is empty or exactly equal. For example, a piece
	 * already in "C1" scanned while "C2" is selected gets the failure sound and dialog and returns
	 * false. With the base getSelectedContainer returning null, nothing is set.
	 */
	protected boolean setContainerReference_old(PieceItem piece) {
		boolean bContainerSet = false;
		String containerRef = getSelectedContainer();
		if ((containerRef != null) && (containerRef = containerRef.trim()).length() > 0 && !"--None--".equals(containerRef) && !"--New--".equals(containerRef)) {
			bContainerSet = ((piece.ContainerReference == null) || (piece.ContainerReference.length() <= 0) || (piece.ContainerReference.equals(containerRef)));
			if (bContainerSet) {
				// Set container ref and play sound to acknowledge
        		app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundAddPieceToContainer"), 4);
				piece.ContainerReference = containerRef;
			}
			else {
        		app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundCannotOverrideContainer"), 2);
				String sMessage = "Piece '" + piece.Reference + "' belongs in container '" + piece.ContainerReference + "'";
				app.showOkDialog(30, "Cannot Override Container", sMessage);
			}
		}
		// Runs whether or not a container was set, so the piece is indexed under any new
		// ContainerReference key. The _old hashing ignores entries that are already present.
		hashPieceReference_old(piece);
		return bContainerSet;
	}

	protected boolean setContainerReference_new(PieceItem piece, int containerLevel) {
		return setContainerReference_new(piece, containerLevel, new ScanProcessingResult());
	}

	/**
	 * Uses the selection from any level (parentContainersOnly false), not only parent containers.
	 */
	protected boolean setContainerReference_new(PieceItem piece, int containerLevel, ScanProcessingResult processingResult) {
		return setContainerReference_new(piece, getSelectedContainer(false), containerLevel, false, processingResult);
	}

	/**
	 * Files the piece under containerRef at containerLevel, where 1, 2 and 3 map to
	 * ContainerReference, ContainerLevel2 and ContainerLevel3; other levels return false. The slot
	 * must be empty or already hold the same normalized ref, and the ref must not sit at another
	 * level. An empty slot is written, then parent containers known to the index are filed one
	 * level up by recursion. It returns true when the slot already held the same ref, without
	 * writing. Example: a piece with ContainerReference "A" given "a" at level 2 hits the level-1
	 * check and yields CONTAINER_LOOP.
	 */
	private boolean setContainerReference_new(PieceItem piece, String containerRef, int containerLevel, boolean bFromRecursive, ScanProcessingResult processingResult) {
		// An empty ref returns false before processingResult is touched, so no message or
		// container flag is recorded.
		if (EcUtil.isNullEmpty(containerRef))
			return false;

		String containerRefKey = getHashKeyForRef(containerRef);

		// Make sure the container we are given does not conflict with
		// any existing containers at this piece
		String existingRef;
		switch (containerLevel) {
			case 1:
				existingRef = EcUtil.convertNullTrim(piece.ContainerReference);
				break;
			case 2:
				existingRef = EcUtil.convertNullTrim(piece.ContainerLevel2);
				break;
			case 3:
				existingRef = EcUtil.convertNullTrim(piece.ContainerLevel3);
				break;
			default:
				return false;
		}

		boolean bContainerSet;
		String sWrongContainerMessage = null;
		String sContainerLoopMessage = null;
		int failureReason = Container.CONTAINER_OK;

		// Does given container conflict with an existing container?
		bContainerSet = EcUtil.isNullEmpty(existingRef) || containerRefKey.equals(getHashKeyForRef(existingRef));
		if (!bContainerSet)
			failureReason = Container.WRONG_CONTAINER;

		// Make sure the container isn't already used at another level of this piece
		if (bContainerSet){
			// Checks each other level in turn and stops at the first clash. An empty level never
			// clashes because its key is "" while containerRefKey is non-empty.
			int checkLevel = 1;
			while(bContainerSet && (checkLevel <= 3)){
				if (checkLevel != containerLevel){
					switch(checkLevel){
						case 1:
							bContainerSet = !containerRefKey.equals(getHashKeyForRef(piece.ContainerReference));
							break;
						case 2:
							bContainerSet = !containerRefKey.equals(getHashKeyForRef(piece.ContainerLevel2));
							break;
						case 3:
							bContainerSet = !containerRefKey.equals(getHashKeyForRef(piece.ContainerLevel3));
							break;
						default:
							break;

					}
				}
				if(!bContainerSet){
					failureReason = Container.CONTAINER_LOOP;
				}
				checkLevel++;
			}
		}
		

		// Set the container now if nothing conflicts
		if (bContainerSet) {
			// Only an empty slot is written. A slot already holding the same ref skips both the
			// write and the walk up to parent containers.
			if (EcUtil.isNullEmpty(existingRef)){
				switch (containerLevel) {
					case 1:
						piece.ContainerReference = containerRef;
						piece.PieceSendStatus = "C";
						appData.bStopDataChanged = true;
						break;
					case 2:
						piece.ContainerLevel2 = containerRef;
						piece.PieceSendStatus = "C";
						appData.bStopDataChanged = true;
						break;
					case 3:
						piece.ContainerLevel3 = containerRef;
						piece.PieceSendStatus = "C";
						appData.bStopDataChanged = true;
						break;
				}

				// See if we can find the parent container
				// for the container we set
				if (containerLevel < 3) {
					Object oContainer = hPieceReferences.get(containerRefKey);
					if (EcUtil.isInstanceOf(Container.type, oContainer)) {
						Container container = (Container)oContainer;
						if (!EcUtil.isNullEmpty(container.parentContainer))
							bContainerSet = setContainerReference_new(piece, container.parentContainer, containerLevel+1, true, processingResult);
					}
				}

				// Only the outermost call rehashes, after every level has been written, so the
				// index sees the complete chain once.
				if (!bFromRecursive)
					hashPieceReference_new(piece);
			}
		}

		// Return the message
		else {
			// The wording depends on the level. Level 1 names the piece. Levels 2 and 3 name the
			// child container one level below, which is the thing that already belongs elsewhere.
			if (failureReason == Container.WRONG_CONTAINER){
				switch (containerLevel) {
					case 1:
						sWrongContainerMessage = "Piece '" + EcUtil.convertNullTrim(piece.Reference) + "' belongs in container '" + existingRef + "'";
						break;
					case 2:
						sWrongContainerMessage = "Container '" + EcUtil.convertNullTrim(piece.ContainerReference) + "' belongs in container '" + existingRef + "'";
						break;
					case 3:
						sWrongContainerMessage = "Container '" + EcUtil.convertNullTrim(piece.ContainerLevel2) + "' belongs in container '" + existingRef + "'";
						break;
				}
			}
			else if (failureReason == Container.CONTAINER_LOOP){
				sContainerLoopMessage = "Container '" + containerRef + "' cannot contain itself";
			}
		}

		// Records success and messages for the scan-wide summary. update ORs in the container flag
		// and drops duplicate messages.
		if (processingResult != null)
			processingResult.update(bContainerSet, sWrongContainerMessage, sContainerLoopMessage);

		return bContainerSet;
	}

	/**
	 * Vectors stored as values are emptied before the table is cleared. The compiled format-4
	 * cache is cleared as well. The stop's own vRegExPieceFormatID4 list is kept, so the next
	 * hashPieceReferences compiles those patterns again.
	 */
	public void clearPieceReferenceHashes() {
		if (hPieceReferences != null) {
			Enumeration en = hPieceReferences.elements();
			while (en.hasMoreElements()) {
				Object oRef = en.nextElement();
				if (EcUtil.isInstanceOf(Types.Vector_t, oRef))
					((Vector)oRef).removeAllElements();
			}
			hPieceReferences.clear();
		}
		if (hRegExPieceFormatID4 != null)
			hRegExPieceFormatID4.clear();
	}

	/**
	 * Null becomes "", tab characters are stripped, and the text is trimmed and upper-cased. For
	 * example, " abc " and "ABC" share a key, so every lookup and comparison ignores case and
	 * surrounding blanks.
	 */
	protected String getHashKeyForRef(String ref) {
		return EcUtil.stripAll(EcUtil.convertNull(ref), '\t').trim().toUpperCase();
	}

	protected String getHashKeyForRefType(PieceItem piece, int refType) {
		switch (refType) {
			case 0:
				return getHashKeyForRef(piece.ContainerReference);
			case 1:
				return getHashKeyForRef(piece.Reference);
			default:
				return "";
		}
	}

	/**
	 * Any value of parameter 196 above zero selects the tree-based _new index. Otherwise the flat
	 * _old index is used. matchReference and removeHashedPieceReference switch on the same test,
	 * so both sides of the index stay consistent.
	 */
	protected void hashPieceReference(PieceItem piece) {
		if (ParameterSet.getInt(196) > 0)
			hashPieceReference_new(piece);
		else
			hashPieceReference_old(piece);
	}

	/**
	 * Indexes the piece under two keys. Its container key always holds a Vector, because many
	 * pieces share a container. Its own reference key holds the piece alone and is promoted to a
	 * Vector when a second, different piece has the same key. A piece reference that equals a
	 * container reference lands in that container's Vector. matchReference_old copes with this by
	 * re-checking each piece against the refType.
	 */
	protected void hashPieceReference_old(PieceItem piece) {
		if (hPieceReferences == null)
			hPieceReferences = new Hashtable();

		for (int i = 0; i <= 1; i++) {
			String sRef = getHashKeyForRefType(piece, i);
			if (sRef.length() > 0) {
				Object oRef = hPieceReferences.get(sRef);
				if (oRef == null) {
					// No one already here, just create entry
					Object newRef = (i == 0) ? new Vector() : (Object)piece;
					if (i == 0)
						((Vector)newRef).addElement(piece);
					hPieceReferences.put(sRef, newRef);
				}
				else if (EcUtil.isInstanceOf(Types.Vector_t, oRef)) {
					Vector vRefs = (Vector)oRef;
					// If we already have this reference the hash, don't add it again
					if (!vRefs.contains(piece))
						vRefs.addElement(piece);
				}
				else if (EcUtil.isInstanceOf(PieceItem.type, oRef)) {
					if (oRef != piece) {
						Vector vRefs = new Vector();
						vRefs.addElement(oRef);
						vRefs.addElement(piece);
						hPieceReferences.remove(sRef);
						hPieceReferences.put(sRef, vRefs);
					}
				}
			}
		}
	}

	/**
	 * Builds a tree from the piece upward. Level 0 puts the piece under its Reference. Levels 1-3
	 * put Containers under ContainerReference, ContainerLevel2 and ContainerLevel3, each holding
	 * the node from the level below and noting the next ref up as its parent. Example: piece "P1"
	 * in "C1" inside "C2" gives "P1"→piece, "C1"→Container(C1, parent C2)[piece] and
	 * "C2"→Container(C2)[C1 node], and the walk ends at the empty level 3.
	 */
	protected void hashPieceReference_new(PieceItem piece) {
		if (hPieceReferences == null)
			hPieceReferences = new Hashtable();

		// The table exists even after a null piece, so callers can rely on it afterwards.
		if (piece == null)
			return;
		Object thisNode = null;
		for (int nodeLevel = 0; nodeLevel <= 3; nodeLevel++) {
			String sNodeRef = "";
			String sNodeParentRef = "";
			switch (nodeLevel) {
				case 0:
					sNodeRef = piece.Reference;
					break;
				case 1:
					sNodeRef = piece.ContainerReference;
					sNodeParentRef = piece.ContainerLevel2;
					break;
				case 2:
					sNodeRef = piece.ContainerLevel2;
					sNodeParentRef = piece.ContainerLevel3;
					break;
				case 3:
					sNodeRef = piece.ContainerLevel3;
					break;
			}

			String sKey = getHashKeyForRef(sNodeRef);
			// Key cannot be null
			if (EcUtil.isNullEmpty(sKey))
				return;

			Object oRef = hPieceReferences.get(sKey);
			Object containerNode = oRef;

			// Nothing yet at this key, just create entry
			if (oRef == null) {
				// A new Container takes the node from the level below as its child. This is how a
				// shared container gathers all its pieces as each piece is hashed.
				if (nodeLevel > 0) {
					containerNode = new Container(sNodeRef, sNodeParentRef);
					
					// Add prior Node to parent Node
					if (thisNode != null) {
						if (EcUtil.isInstanceOf(Container.type, thisNode)) {
							Container thisContainerNode = (Container)thisNode;
							// Fills in a missing parent on the child container. A parent recorded
							// earlier is kept, so the first chain seen for a container wins.
							if (EcUtil.isNullEmpty(thisContainerNode.parentContainer) && (sNodeRef.length() > 0))
								thisContainerNode.parentContainer = sNodeRef;
						}
						((Container)containerNode).addElement(thisNode);
					}
				}
				else {
					containerNode = piece;
				}
				hPieceReferences.put(sKey, containerNode);
			}

			// Existing container, add to it
			else if (EcUtil.isInstanceOf(Container.type, oRef)) {
				Container existingNode = (Container)oRef;
				// Add prior Node to parent Node
				if ((thisNode != null) && (!existingNode.contains(thisNode))) {
					if (EcUtil.isInstanceOf(Container.type, thisNode)) {
						Container thisContainerNode = (Container)thisNode;
						if (EcUtil.isNullEmpty(thisContainerNode.parentContainer) && (sNodeRef.length() > 0))
							thisContainerNode.parentContainer = sNodeRef;
					}
					existingNode.addElement(thisNode);
				}
			}

			// Existing piece at this key
			else if (EcUtil.isInstanceOf(PieceItem.type, oRef)) {
				// A piece already uses this reference as a container reference; stop linking here
				if(nodeLevel > 0){
					return;
				}

				// Several pieces share this reference, group them in a dummy container
				if (oRef != piece) {
					Container dummyNode = new Container("MoreThanOnePieceWithReference=" + sNodeRef);
					dummyNode.addElement(oRef);
					dummyNode.addElement(piece);
					hPieceReferences.remove(sKey);
					hPieceReferences.put(sKey, dummyNode);
				}
				// The piece, not the dummy group, becomes the child linked at the next level up.
				containerNode = piece;
			}

			// Set current node to the parent for the next iteration
			thisNode = containerNode;
		}

	}

	/**
	 * Must use the same parameter test as hashPieceReference so the removal matches the shape the
	 * index was built in.
	 */
	protected void removeHashedPieceReference(PieceItem piece) {
		if (ParameterSet.getInt(196) > 0)
			removeHashedPieceReference_new(piece);
		else
			removeHashedPieceReference_old(piece);
	}

	/**
	 * Removes the piece from both of its keys. A Vector key is dropped once it empties. A
	 * single-piece key is dropped only if it holds this exact object.
	 */
	protected void removeHashedPieceReference_old(PieceItem piece) {
		if (hPieceReferences == null)
			return;

		for (int i = 0; i <= 1; i++) {
			String sRef = getHashKeyForRefType(piece, i);
			if (sRef.length() > 0) {
				Object oRef = hPieceReferences.get(sRef);
				if (oRef == null)
					continue;
				if (EcUtil.isInstanceOf(Types.Vector_t, oRef)) {
					// Remove the piece reference from the array
					Vector vRefs = (Vector)oRef;
					if (vRefs.contains(piece))
						vRefs.removeElement(piece);
					// If that was the last reference in the array,
					// then remove the hash
					if (vRefs.size() == 0)
						hPieceReferences.remove(sRef);
				}
				else {
					if (oRef == piece)
						hPieceReferences.remove(sRef);
				}
			}
		}
	}

	/**
	 * Walks the same four keys as hashPieceReference_new and stops at the first empty one. In list
	 * values it removes this piece and any empty child lists, and drops the key once the list is
	 * empty. A key holding one object is removed only if that object is the piece.
	 */
	protected void removeHashedPieceReference_new(PieceItem piece) {
		if (hPieceReferences == null)
			return;
		for (int nodeLevel = 0; nodeLevel <= 3; nodeLevel++) {
			String sKey;
			switch (nodeLevel) {
				case 0:
					sKey = getHashKeyForRef(piece.Reference);
					break;
				case 1:
					sKey = getHashKeyForRef(piece.ContainerReference);
					break;
				case 2:
					sKey = getHashKeyForRef(piece.ContainerLevel2);
					break;
				case 3:
					sKey = getHashKeyForRef(piece.ContainerLevel3);
					break;
				default:
					sKey = "";
					break;
			}
			// Key cannot be null
			if (EcUtil.isNullEmpty(sKey))
				return;

			Object oNode = hPieceReferences.get(sKey);
			if (oNode == null)
				continue;
			if (EcUtil.isInstanceOf(Types.Vector_t, oNode)) {
				// Remove the piece reference from the array
				Vector vNode = (Vector)oNode;
				// Loop backwards so we can safely remove items from the array as we go
				for (int i = vNode.size()-1; i >= 0; i--) {
					Object oChild = vNode.elementAt(i);
					if (oChild == piece)
						vNode.removeElementAt(i);
					else if (EcUtil.isInstanceOf(Types.Vector_t, oChild)) {
						Vector vChild = (Vector)oChild;
						if (vChild.size() == 0)
							vNode.removeElementAt(i);
					}
				}
				if (vNode.size() == 0)
					hPieceReferences.remove(sKey);
			}
			else {
				if (oNode == piece)
					hPieceReferences.remove(sKey);
			}
		}
	}

	/**
	 * Rebuilds the index for the selected stop and needs appData.getSelectedStop() to return it.
	 * It clears everything, recompiles the patterns already saved on the stop, then hashes each
	 * piece of every job stop whose vStopIndex equals iStopIndex. Pattern compile failures are
	 * printed and skipped, so one bad pattern does not stop the rest.
	 */
	public void hashPieceReferences() {
		clearPieceReferenceHashes();
		if (hPieceReferences == null)
			hPieceReferences = new Hashtable();

		StopItem stop = appData.getSelectedStop();

		// First transfer all the existing stop-level piece format ID 4
		// patterns to our hashtable in a compiled format.
		if (stop.vRegExPieceFormatID4 != null) {
			if (hRegExPieceFormatID4 == null)
				hRegExPieceFormatID4 = new Hashtable();
			for (int i = 0; i < stop.vRegExPieceFormatID4.size(); i++) {
				try {
					String s = (String)stop.vRegExPieceFormatID4.elementAt(i);
					// Keyed by pattern text, so a pattern listed twice on the stop is compiled
					// once.
					if (!hRegExPieceFormatID4.containsKey(s)) {
						IRegularExpression tempRegExpPieceFormatID4 = (IRegularExpression)Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
						tempRegExpPieceFormatID4.compile(s);
						hRegExPieceFormatID4.put(s, tempRegExpPieceFormatID4);
					}
				}
				catch (Exception ex)  {
					ex.printStackTrace();
				}
			}
		}

		// Enumerate all pieces to test as we add a reference to the table
		JobStopItem jobStop;
		for (int j = 0; j < appData.vJobStops.size(); j++) {
      jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
			if (jobStop.vStopIndex != appData.iStopIndex)
        continue;

			for (int i = 0; i < jobStop.vPieces.size(); i++) {
				PieceItem scanPiece = (PieceItem)jobStop.vPieces.elementAt(i);
				hashPieceReference(scanPiece);
				// Check the piece format to determine special scanning behavior
				if (scanPiece.PieceFormatID.equals("1") || scanPiece.PieceFormatID.equals("3"))
					bPieceFormatIdSpecified = true;
				else if (scanPiece.PieceFormatID.equals("4")) {
					bPieceFormatIdSpecified = true;
					if (hRegExPieceFormatID4 == null)
						hRegExPieceFormatID4 = new Hashtable();
					// If piece is ours, compile the regex
					if (scanPiece.PieceActionStatus.equals("")) {
						try {
							// The unscanned piece's Reference is used as a regex pattern. It is
							// also appended to the stop's list, so later rebuilds restore it even
							// after the piece is scanned.
							if (!hRegExPieceFormatID4.containsKey(scanPiece.Reference)) {
								if (stop.vRegExPieceFormatID4 == null)
									stop.vRegExPieceFormatID4 = new Vector();
								stop.vRegExPieceFormatID4.addElement(scanPiece.Reference);
								IRegularExpression tempRegExpPieceFormatID4 = (IRegularExpression)Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
								tempRegExpPieceFormatID4.compile(scanPiece.Reference);
								hRegExPieceFormatID4.put(scanPiece.Reference, tempRegExpPieceFormatID4);
							}
						}
						catch (Exception ex)  {
							ex.printStackTrace();
						}
					}
				}
			}
    }
  }

	/**
	 * Checks one piece against the ref for one refType. An unscanned piece (status "" or "N") with
	 * this mode's action returns PROCESSED_PIECE, outside create mode. When bSetStatus is set, the
	 * piece is also marked scanned, listed, given an event, and, for piece refs, given a container
	 * and quantity. An already scanned piece returns PIECE_ALREADY_PROCESSED, or PIECE_NOT_FOUND
	 * when duplicates parameter 146 (on) or 147 (off) equals 1. With bSetStatus false the same
	 * result is returned and nothing changes.
	 */
	private int matchReferenceByHash_old(String ref, PieceItem piece, int refType, boolean fromBarcodeScanner, boolean bSetStatus) {
		// refType: 0=container reference, 1=piece reference
    switch (refType) {
      case 0:
      case 1:
        break;
      default:
        return PIECE_NOT_FOUND;
    }

    // Get the ref we are interested in
    String containerRef = getHashKeyForRef(ref);
    // The ref is checked again because one key may hold pieces found through a container and
    // pieces found by their own reference. A mismatch for this refType counts as not found.
    if ((piece == null) || (containerRef.length() <= 0) || (!piece.PieceAction.equals(scanModePieceAction)) || (!containerRef.equals(getHashKeyForRefType(piece, refType))))
		  return PIECE_NOT_FOUND;

    // Only pieces not scanned yet can be processed
    if ((promptMode != PROMPT_MODE_CREATE) && ((piece.PieceActionStatus.length() == 0) || ("N".equals(piece.PieceActionStatus)))) {
      if (bSetStatus) {
        piece.setScanned(true, fromBarcodeScanner);
				addToScanned(piece);
				createEvent(null, piece);
        if (refType == 1)
          setContainerReference_old(piece);
				if (refType == 1)
					setPieceQuantity(piece);
				// Copies the alias field only into a piece without an alias, and only when
				// parameter 126 (on) or 127 (off) equals 2.
				if (EcUtil.isNullEmpty(piece.PieceAlias) && (tfPieceAlias != null) && (!EcUtil.isNullEmpty(tfPieceAlias.getText())) &&
					(((scanMode == MODE_SCAN_ON) && (ParameterSet.getInt(126) == 2)) ||
					 ((scanMode == MODE_SCAN_OFF) && (ParameterSet.getInt(127) == 2))))
					piece.PieceAlias = tfPieceAlias.getText();
        appData.bStopDataChanged = true;
      }
      return PROCESSED_PIECE;
    }

    int allowDuplicates = ParameterSet.getInt((scanMode == MODE_SCAN_ON) ? 146 : 147);
    if (allowDuplicates != 1) {
      return PIECE_ALREADY_PROCESSED;
    }

    return PIECE_NOT_FOUND;
  }

	public int matchReference(String ref, boolean fromBarcodeScanner, boolean bSetStatus) {
		if (ParameterSet.getInt(196) > 0)
			return matchReference_new(ref, fromBarcodeScanner, bSetStatus);
		else
			return matchReference_old(ref, fromBarcodeScanner, bSetStatus);
	}

	/**
	 * Exact-match search on the flat index; ref must be non-null. Parameter 86 controls container
	 * matching: 0 never, 2 only while scanning on, any other value always. Create mode forces
	 * piece refs only. Container refs are tried before piece refs, and the loop ends at the first
	 * result other than not found. Example: parameter 86 = 2 while scanning off starts at
	 * PIECE_REF, so a container barcode matches nothing.
	 */
	public int matchReference_old(String ref, boolean fromBarcodeScanner, boolean bSetStatus) {

		if (ref.length() <= 0)
			return PIECE_NOT_FOUND;

		// Are we allowed to match containers?
		int matchContainers = ParameterSet.getInt(86);
		int refTypeStart;
		if ((matchContainers == 0) || ((matchContainers == 2) && (scanMode != MODE_SCAN_ON)))
			refTypeStart = PIECE_REF;
		else
			refTypeStart = CONTAINER_REF;

		// Cannot match containers while creating new ones
		if (promptMode == PROMPT_MODE_CREATE)
			refTypeStart = PIECE_REF;

		// Try from the cached list first
		int nResult = PIECE_NOT_FOUND;
		int requireReturnCount = 0;
		// The index is built lazily if matching runs before loadStateInput.
		if (hPieceReferences == null)
			hashPieceReferences();
		String sRefKey = getHashKeyForRef(ref);
		if (sRefKey.length() > 0) {
			Object oRef = hPieceReferences.get(sRefKey);
			if (oRef != null) {
				// oRef can be a single piece or a Vector. For container refs every piece in the
				// Vector is processed, which scans a whole container at once. For piece refs the
				// loop stops at the first hit.
				for (int i = refTypeStart; (nResult == PIECE_NOT_FOUND) && (i <= 1); i++) {
					if (EcUtil.isInstanceOf(PieceItem.type, oRef)) {
						nResult = matchReferenceByHash_old(ref, (PieceItem)oRef, i, fromBarcodeScanner, bSetStatus);
						if ((scanMode == MODE_SCAN_OFF) && (nResult == PROCESSED_PIECE) && ((PieceItem)oRef).requireReturn())
							requireReturnCount++;
					}
					else if (EcUtil.isInstanceOf(Types.Vector_t, oRef)) {
						Vector vRefs = (Vector)oRef;
						for (int k = 0; k < vRefs.size(); k++) {
							// For container references, process all pieces that match; for
							// piece references stop as soon as a piece is found
							if (i == 0) {
								int nTmpResult = matchReferenceByHash_old(ref, (PieceItem)vRefs.elementAt(k), i, fromBarcodeScanner, bSetStatus);
								if ((scanMode == MODE_SCAN_OFF) && (nTmpResult == PROCESSED_PIECE) && ((PieceItem)vRefs.elementAt(k)).requireReturn())
									requireReturnCount++;
								// PROCESSED_PIECE from any piece wins. Otherwise the first other
								// non-not-found result is kept. Example: results ALREADY then
								// PROCESSED give PROCESSED, and ALREADY then NOT_FOUND give
								// ALREADY.
								if (nTmpResult == PROCESSED_PIECE)
									nResult = PROCESSED_PIECE;
								else if ((nResult == PIECE_NOT_FOUND) && (nTmpResult != PIECE_NOT_FOUND))
									nResult = nTmpResult;
							}
							else {
								// Find the first piece that matches the search criteria
								// and return the search result
								nResult = matchReferenceByHash_old(ref, (PieceItem)vRefs.elementAt(k), i, fromBarcodeScanner, bSetStatus);
								if ((scanMode == MODE_SCAN_OFF) && (nResult == PROCESSED_PIECE) && ((PieceItem)vRefs.elementAt(k)).requireReturn())
									requireReturnCount++;
								if (nResult != PIECE_NOT_FOUND)
									break;
							}
						}
					}
				}
			}
		}

		// One dialog reports the count of require-return pieces. Counts are kept only while
		// scanning off.
		if ((requireReturnCount > 0) && bSetStatus)
			app.showOkDialog(22, "Requires Return", ((requireReturnCount == 1) ? "Piece Requires Return" : EcUtil.valueOf(requireReturnCount) + " Pieces Require Return"));
		
		// If partial matching is enabled, the user is scanning on,
		// and the exact ref matched nothing then try the partial matching algorithm
		if ((promptMode != PROMPT_MODE_CREATE) && (nResult == PIECE_NOT_FOUND) && (scanMode == MODE_SCAN_ON) && bPieceFormatIdSpecified)
			nResult = checkPartialMatch(ref, bSetStatus);

		// Validate the reference against the selected piece type's format
		if (nResult == PIECE_NOT_FOUND) {
			if (cbPieceType != null) {
				// If selected piece type is not present then we know nothing
				Object oPieceType = cbPieceType.getSelectedObject();
				if (EcUtil.isInstanceOf(PieceTypeItem.type, oPieceType)) {
					try {
						// No format regex means the piece type has no format requirement
						IRegularExpression pieceTypeRegExpPieceFormatID4 = ((PieceTypeItem)oPieceType).getFormatRegExp(app);
						if (pieceTypeRegExpPieceFormatID4 != null) {
							// Make sure the entered reference matches the regex requirements
							nResult = PIECE_FORMAT_INVALID;
							if (pieceTypeRegExpPieceFormatID4.match(ref) != null)
								nResult = PIECE_NOT_FOUND;
						}
					}
					catch (Exception ex)  { ex.printStackTrace(); }
				}
			}
		}

		return nResult;
	}

	/**
	 * Processes one piece reached through the tree. vContainerRefList is the path of container
	 * refs from the scanned container down to the piece's direct parent. The piece's recorded
	 * containers must match that path level by level, or the piece is skipped with no change to
	 * the result. An unscanned piece is scanned and filed at level path size + 1. An already
	 * scanned piece reached through a container, with a container selected, is filed again and
	 * counts as processed. The passed result object is updated and returned, or a new one is made
	 * if it is null.
	 */
	private ScanProcessingResult processPiece_new(PieceItem piece, Vector vContainerRefList, boolean fromBarcodeScanner, boolean bSetStatus, ScanProcessingResult processingResult) {
		if (processingResult == null)
			processingResult = new ScanProcessingResult();

		// If the action doesn't match, we don't process this piece.
		// The action we're interested in is the one of the current
		// scan mode.
		if ((piece == null) || (!piece.PieceAction.equals(scanModePieceAction)))
			return processingResult;

		int processResult = PIECE_ALREADY_PROCESSED;
		int requireReturnCount = 0;

		// Make sure the containers are compatible with each other
		// for the vContainerRefList we provide
		boolean containerCompatible = true;
		boolean containerFound = false;
		if (vContainerRefList != null) {
			if (vContainerRefList.size() > 0)
				containerFound = true;
			// Compares from the innermost entry outward and stops at the first mismatch. Example:
			// path ["C2","C1"] checks ContainerReference against "C1", then ContainerLevel2
			// against "C2". Entries past the third level are not checked, and a null or empty
			// piece level fails.
			for (int i = vContainerRefList.size() - 1; containerCompatible && (i >= 0); i--) {
				if (EcUtil.isInstanceOf(Types.String_t, vContainerRefList.elementAt(i))) {
					String pieceContainerRef;
					switch (vContainerRefList.size() - i) {
						case 1:
							pieceContainerRef = getHashKeyForRef(piece.ContainerReference);
							break;
						case 2:
							pieceContainerRef = getHashKeyForRef(piece.ContainerLevel2);
							break;
						case 3:
							pieceContainerRef = getHashKeyForRef(piece.ContainerLevel3);
							break;
						default:
							continue;
					}
					if ((!EcUtil.isNullEmpty(pieceContainerRef)) && (pieceContainerRef.equals(getHashKeyForRef((String)vContainerRefList.elementAt(i)))))
						containerCompatible = true;
					else
						containerCompatible = false;
				}
			}
		}

		// If the piece's containers don't match the scanned container path
		// then the piece is skipped
		if (!containerCompatible)
			return processingResult;
		
		// Set the status of this piece
		if ((promptMode != PROMPT_MODE_CREATE) && ((piece.PieceActionStatus.length() == 0) || ("N".equals(piece.PieceActionStatus)))) {
			if (bSetStatus) {
				// Set the piece status
            	piece.setScanned(true, fromBarcodeScanner);
				addToScanned(piece);
				createEvent(null, piece);
				// The selected container goes one level above the scanned path. A direct piece
				// match (empty path) files at level 1 and a match through one container files at
				// level 2.
				setContainerReference_new(piece, (vContainerRefList != null) ? vContainerRefList.size() + 1 : 1, processingResult);
				setPieceQuantity(piece);
				if (EcUtil.isNullEmpty(piece.PieceAlias) && (tfPieceAlias != null) && (!EcUtil.isNullEmpty(tfPieceAlias.getText())) &&
					(((scanMode == MODE_SCAN_ON) && (ParameterSet.getInt(126) == 2)) ||
					 ((scanMode == MODE_SCAN_OFF) && (ParameterSet.getInt(127) == 2))))
					piece.PieceAlias = tfPieceAlias.getText();
            	appData.bStopDataChanged = true;
			}

			if ((scanMode == MODE_SCAN_OFF) && (piece.requireReturn()))
				requireReturnCount = 1;
			processResult = PROCESSED_PIECE;
		}
		// Piece already processed
		else if ((!containerFound) || (getSelectedContainer(false) == null)) {
			if (ParameterSet.getInt((scanMode == MODE_SCAN_ON) ? 146 : 147) == 1)
				processResult = PIECE_NOT_FOUND;
		}
		// Piece already processed but found through a container: update its container
		else {
			if (bSetStatus)
				setContainerReference_new(piece, vContainerRefList.size() + 1, processingResult);
			processResult = PROCESSED_PIECE;
		}

		processingResult.update(processResult, requireReturnCount);

		return processingResult;
	}

	/**
	 * Walks a container depth first, sending each piece to processPiece_new with its own path. The
	 * path grows by this container's ref. A dummy group container resets it to null, so grouped
	 * pieces are checked without a path and filed at level 1. Each child gets a copy of the path,
	 * so siblings never see each other's additions. Callers pass a non-null result that collects
	 * the outcome of every piece.
	 */
	private ScanProcessingResult processContainer_new(Container container, Vector vContainerRefList, boolean fromBarcodeScanner, boolean bSetStatus, ScanProcessingResult processingResult) {
		if (container == null)
			return processingResult;

		// Add the container ref we're currently at to our list
		if (vContainerRefList != null) {
			if (container.containerRef.startsWith(Container.DUMMY_PREFIX))
				// If dummy container then don't track container refs any further
				vContainerRefList = null;
			else {
				vContainerRefList.addElement(container.containerRef);
			}
		}
		else if(!container.containerRef.startsWith(Container.DUMMY_PREFIX)) {
			vContainerRefList = new Vector();
			vContainerRefList.addElement(container.containerRef);
		}

		ScanProcessingResult containerProcessingResult = processingResult;
		
		// Now enumerate all children at this container
		for (int i = 0; i < container.size(); i++) {
			// Set local list to current node's containers
			Vector vLocalContainerRefList = null;
			if (vContainerRefList != null) {
				vLocalContainerRefList = new Vector();
				for (int k = 0; k < vContainerRefList.size(); k++)
					vLocalContainerRefList.addElement(vContainerRefList.elementAt(k));
			}
			Object child = container.elementAt(i);
			if (EcUtil.isInstanceOf(Container.type, child)) {
				// The nested call changes the same result object, so its return value is not
				// needed here.
				processContainer_new((Container)child, vLocalContainerRefList, fromBarcodeScanner, bSetStatus, containerProcessingResult);
			}
			else if (EcUtil.isInstanceOf(PieceItem.type, child)) {
				// Search this piece for the reference
				containerProcessingResult = processPiece_new((PieceItem)child, vLocalContainerRefList, fromBarcodeScanner, bSetStatus, containerProcessingResult);
			}
		}

		// Return the accumulated result
		return containerProcessingResult;
	}

	/**
	 * Exact-match search on the tree index; ref must be non-null. A piece value is processed when
	 * the key is its own Reference. A Container is processed when container matching is allowed
	 * and the key is its ref. A dummy group is always processed, because its ref carries the
	 * prefix and so never equals the scanned key. When bSetStatus is set, the collected result
	 * then drives the sounds and dialogs. Partial matching and format validation then run as on
	 * the _old path.
	 */
	public int matchReference_new(String ref, boolean fromBarcodeScanner, boolean bSetStatus) {

		if (ref.length() <= 0)
			return PIECE_NOT_FOUND;

		// Are we allowed to match containers?
		int matchContainers = ParameterSet.getInt(86);
		// Same rule as the _old path: parameter 86 = 0 never matches containers, 2 matches them
		// only while scanning on, and other values always do.
		boolean bMatchContainers = ((matchContainers != 0) && ((matchContainers != 2) || (scanMode == MODE_SCAN_ON)));

		// Cannot match containers while creating new ones
		if (promptMode == PROMPT_MODE_CREATE)
			bMatchContainers = false;

		// Try from the cached list first
		int nResult = PIECE_NOT_FOUND;
		if (hPieceReferences == null)
			hashPieceReferences();
		String sRefKey = getHashKeyForRef(ref);
		if (sRefKey.length() > 0) {
			Object oRef = hPieceReferences.get(sRefKey);
			if (oRef != null) {
				ScanProcessingResult processingResult = new ScanProcessingResult();
				// Piece
				if (EcUtil.isInstanceOf(PieceItem.type, oRef)) {
					// Piece Reference
					if (sRefKey.equals(getHashKeyForRef(((PieceItem)oRef).Reference))) {
						// An empty path means the piece was scanned directly, so processPiece_new
						// treats it as not found through a container.
						processPiece_new((PieceItem)oRef, new Vector(), fromBarcodeScanner, bSetStatus, processingResult);
						nResult = processingResult.processResult;
					}
				}
				// Container, if allowed to search, or a group of pieces sharing the reference
				else if (EcUtil.isInstanceOf(Container.type, oRef)) {
					Container container = (Container)oRef;
					// Container Reference, or pieces grouped under this reference
					if ((bMatchContainers && sRefKey.equals(getHashKeyForRef(container.containerRef))) || container.containerRef.startsWith(Container.DUMMY_PREFIX)) {
						processContainer_new(container, new Vector(), fromBarcodeScanner, bSetStatus, processingResult);
						nResult = processingResult.processResult;
					}
				}

				// Feedback is given only for real scans. Dry runs with bSetStatus false change
				// nothing and show nothing.
				if (bSetStatus) {
					// Play success sound for container pieces that were added 
					if (processingResult.bSetContainer)
						app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundAddPieceToContainer"), 4);

					// Display message boxes for any trouble encountered
					boolean containerIssues = false;
					// All messages from every piece in the scan are joined into one dialog per
					// kind, instead of one dialog per piece.
					String sWrongContainerMessage = processingResult.getWrongContainerMessages();
					String sContainerLoopMessage = processingResult.getContainerLoopMessages();
					if (!EcUtil.isNullEmpty(sWrongContainerMessage)) {
						containerIssues = true;
						app.showOkDialog(30, "Cannot Override Container", sWrongContainerMessage);
					}
					if (!EcUtil.isNullEmpty(sContainerLoopMessage)) {
						containerIssues = true;
						app.showOkDialog(30, "Container Loop Detected", sContainerLoopMessage);
					}
					// If we had a problem with any of the container validation, play the fail sound.
					if (containerIssues)
						app.getDevice().playSound((String)appData.hNvConfig.get("MobileNvcfgSoundCannotOverrideContainer"), 2);

					// If we processed any requires return pieces, show the message to the user
					if (processingResult.numRequireReturn > 0)
						app.showOkDialog(22, "Requires Return", ((processingResult.numRequireReturn == 1) ? "Piece requires return" : EcUtil.valueOf(processingResult.numRequireReturn) + " pieces require return"));
				}
			}
		}
		
		// If partial matching is enabled, the user is scanning on,
		// and the exact ref matched nothing then try the partial matching algorithm
		if ((promptMode != PROMPT_MODE_CREATE) && (nResult == PIECE_NOT_FOUND) && (scanMode == MODE_SCAN_ON) && bPieceFormatIdSpecified)
			nResult = checkPartialMatch(ref, bSetStatus);

		// Validate the reference against the selected piece type's format
		if (nResult == PIECE_NOT_FOUND) {
			if (cbPieceType != null) {
				// If selected piece type is not present then we know nothing
				Object oPieceType = cbPieceType.getSelectedObject();
				if (EcUtil.isInstanceOf(PieceTypeItem.type, oPieceType)) {
					try {
						// No format regex means the piece type has no format requirement
						IRegularExpression pieceTypeRegExpPieceFormatID4 = ((PieceTypeItem)oPieceType).getFormatRegExp(app);
						if (pieceTypeRegExpPieceFormatID4 != null) {
							// Make sure the entered reference matches the regex requirements
							nResult = PIECE_FORMAT_INVALID;
							if (pieceTypeRegExpPieceFormatID4.match(ref) != null)
								nResult = PIECE_NOT_FOUND;
						}
					}
					catch (Exception ex)  { ex.printStackTrace(); }
				}
			}
		}

		return nResult;
	}

	/**
	 * Finds "P" pieces at the current stop that the scanned reference could be a variant of.
	 * Format 1 example: piece "AB12-1" and scan "ab12-7" both yield "AB12" before the dash,
	 * compared ignoring case, so they match. Format 3 example: "BQ1234567X" and "BQ1234567Y" share
	 * "1234567". It returns Object[]{jobStop, Vector of pieces} entries, and only stops with at
	 * least one candidate are included.
	 */
	protected Vector getPartialMatchData(String reference) {
		Vector vPartialMatchData = new Vector();
		// Format ID 1 compares the part before the first dash.
		// Format ID 3 compares the 7 characters after the two letter prefix.
		// Format ID 4 checks the stop's compiled format ID 4 regular expressions.
		if (bPieceFormatIdSpecified) {
			for (int j = 0; j < appData.vJobStops.size(); j++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
				if (jobStop.vStopIndex != appData.iStopIndex)
					continue;
				Vector vMatches = new Vector();
				Object[] stopData = new Object[] { jobStop, vMatches };
				for (int i = 0; i < jobStop.vPieces.size(); i++) {
					PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(i);
					if (!piece.PieceAction.equals("P"))
						continue;
					boolean bPotentialMatch = false;
					IRegularExpression pieceFormatIdRegExp = null;
					int regExpSubMatch = -1;
					// Format ID 1 is simple
					if (piece.PieceFormatID.equals("1")) {
						bPotentialMatch = true;
						regExpSubMatch = 1;
						if (regExPieceFormatID1 == null) {
							try {
								regExPieceFormatID1 = (IRegularExpression)Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
								regExPieceFormatID1.compile("^([^-]+)-.*");
							}
							catch (Exception ex)  { regExPieceFormatID1 = null; ex.printStackTrace(); }
						}
						pieceFormatIdRegExp = regExPieceFormatID1;
					}
					// Format ID 3 is equally simple
					else if (piece.PieceFormatID.equals("3")) {
						bPotentialMatch = true;
						regExpSubMatch = 1;
						if (regExPieceFormatID3 == null) {
							try {
								regExPieceFormatID3 = (IRegularExpression)Factory.getInstance(app.getPlatform(), Types.IRegularExpression_t);
								regExPieceFormatID3.compile("^[BGMY][QSU](.{7}).*");
							}
							catch (Exception ex)  { regExPieceFormatID3 = null; ex.printStackTrace(); }
						}
						pieceFormatIdRegExp = regExPieceFormatID3;
					}
					// Format ID 4 uses dynamic criteria
					if (piece.PieceFormatID.equals("4")) {
						try {
							// Any exception here, including a missing pattern table, leaves
							// bPotentialMatch false and skips the piece.
							Enumeration en = hRegExPieceFormatID4.elements();
							bPotentialMatch = false;
							while ((!bPotentialMatch) && (en.hasMoreElements())) {
								// A regex matching the incoming reference must also be
								// this piece's pattern or match this piece's reference
								IRegularExpression regExExisting = (IRegularExpression)en.nextElement();
								if (regExExisting.match(reference) != null) {
									if (regExExisting.getPattern().equals(piece.Reference) || (regExExisting.match(piece.Reference) != null))
										bPotentialMatch = true;
								}
							}
						}
						catch (Exception ex) { ex.printStackTrace(); }
					}
					// Compare the significant parts of both references
					else if ((bPotentialMatch) && (pieceFormatIdRegExp != null) && (regExpSubMatch > 0)) {
						IRegularExpressionMatch regExPartialMatch1 = pieceFormatIdRegExp.match(piece.Reference);
						IRegularExpressionMatch regExPartialMatch2 = pieceFormatIdRegExp.match(reference);
						if ((regExPartialMatch1 != null) && (regExPartialMatch2 != null)) {
							String ref1 = regExPartialMatch1.getSubMatch(regExpSubMatch);
							String ref2 = regExPartialMatch2.getSubMatch(regExpSubMatch);
							if (EcUtil.isNullEmpty(ref1) || EcUtil.isNullEmpty(ref2) || !ref1.equalsIgnoreCase(ref2))
								bPotentialMatch = false;
						}
						else
							bPotentialMatch = false;
					}
					else
						bPotentialMatch = false;

					// If none of the format ids seemed compatible
					// then skip this piece
					if (!bPotentialMatch)
						continue;
					
					vMatches.addElement(piece);
				}

				// If any pieces were potentially compatible, add the stop and the pieces
				if (vMatches.size() > 0)
					vPartialMatchData.addElement(stopData);
			}
		}
		return vPartialMatchData;
	}

	/**
	 * Tries the candidates in order, stop by stop, and ends at the first result other than not
	 * found. Entries not shaped as {JobStopItem, Vector} are skipped.
	 */
	private int checkPartialMatch(String reference, boolean bSetStatus) {
		if (!bPieceFormatIdSpecified)
			return PIECE_NOT_FOUND;
		Vector vPartialMatchData = getPartialMatchData(reference);
		int nResult = PIECE_NOT_FOUND;
		for (int n = 0; (nResult == PIECE_NOT_FOUND) && (n < vPartialMatchData.size()); n++) {
			Object stopData = vPartialMatchData.elementAt(n);
			if (!EcUtil.isInstanceOf(Types.ObjectArray_t, stopData))
				continue;
			Object[] stopDataAry = (Object[])stopData;
			if ((EcUtil.arrayLength(stopDataAry) <= 1) || (!EcUtil.isInstanceOf(JobStopItem.type, stopDataAry[0])) || (!EcUtil.isInstanceOf(Types.Vector_t, stopDataAry[1])))
				continue;
			JobStopItem jobStop = (JobStopItem)stopDataAry[0];
			Vector vPieces = (Vector)stopDataAry[1];
			for (int i = 0; (nResult == PIECE_NOT_FOUND) && (i < vPieces.size()); i++) {
				Object piece = vPieces.elementAt(i);
				if (EcUtil.isInstanceOf(PieceItem.type, piece))
					nResult = processPartialMatch(reference, jobStop, (PieceItem)piece, bSetStatus);
			}
		}
		return nResult;
	}

	/**
	 * Handles a partial-match candidate. An unscanned piece (status "") takes over the scanned
	 * reference, unless parameter 78 is set and the piece's own reference fails the configured
	 * piece-format regex. Otherwise a new format-2 piece is cloned with the scanned reference. The
	 * result is then processed as an exact piece match. Example: unscanned "AB12-1" and scan
	 * "AB12-7" renames the piece and its linked copies, then returns PROCESSED_PIECE.
	 */
	protected int processPartialMatch(String reference, JobStopItem jobStop, PieceItem piece, boolean bSetStatus) {
		if (!bPieceFormatIdSpecified)
			return PIECE_NOT_FOUND;
		// An unscanned piece takes over the scanned reference if it fits the configured piece format
		boolean bReplaceReference = piece.PieceActionStatus.equals("");
		if (bReplaceReference && (!EcUtil.isNullEmpty(ParameterSet.get(78)))) {
			IRegularExpression pieceFormatRegExp = ParameterSet.getCurrent().getPieceFormatRegExp();
			if ((pieceFormatRegExp == null) || (pieceFormatRegExp.match(piece.Reference) == null))
				bReplaceReference = false;
		}
		// Only work on a copy when not setting the status
		if (!bSetStatus)
			piece = piece.clone(appData);
		PieceItem matchPiece;
		if (bReplaceReference) {
			String sRefOld = piece.Reference;
			piece.Reference = reference;
			// Replace references for links to the same piece
			if (bSetStatus) {
				// linkedJobStopIDs is a colon-separated list. Pieces on those job stops that carry
				// the old reference are renamed so the linked copies stay matched.
				String[] sLinkedJobStopIdAry = EcUtil.sSplit(piece.linkedJobStopIDs, ":");
				for (int k = EcUtil.arrayLength(sLinkedJobStopIdAry)-1; k >= 0; k--) {
					// Replace contents of linked piece ref
					for (int n = 0; n < appData.vJobStops.size(); n++) {
						JobStopItem linkedJobStop = (JobStopItem)appData.vJobStops.elementAt(n);
						if (!linkedJobStop.JobStopID.equals(sLinkedJobStopIdAry[k]))
							continue;
						for (int m = 0; m < linkedJobStop.vPieces.size(); m++) {
							PieceItem linkedPiece = (PieceItem)linkedJobStop.vPieces.elementAt(m);
							if (!linkedPiece.Reference.equals(sRefOld))
								continue;
							linkedPiece.Reference = reference;
						}
					}
				}
			}
			matchPiece = piece;
		}
		else {
			// Create a new piece with the scanned reference
			matchPiece = piece.clone(appData);
			matchPiece.Reference = reference;
			matchPiece.ContainerReference = "";
			matchPiece.PieceActionStatus = "";
			matchPiece.PieceFormatID = "2";
			matchPiece.PieceScanDateTime = "";
			matchPiece.PieceSendStatus = "";

			if (bSetStatus) {
				// Add piece to current job stop
				jobStop.addPiece(matchPiece);
				// Add piece to other job stops on this job
				for (int j = 0; j < appData.vJobStops.size(); j++) {
					JobStopItem jobStop2 = (JobStopItem)appData.vJobStops.elementAt(j);
					if (jobStop2.JobStopID.equals(jobStop.JobStopID))
						continue;
					if (jobStop2.JobID.equals(jobStop.JobID)) {
						// Each other job stop on the same JobID gets its own delivery copy with
						// the same blanks. The copy is made from the candidate, not from the new
						// pickup.
						PieceItem piece2 = piece.clone(appData);
						// Linked job stops always get deliveries no matter how the
						// source piece is actioned.
						piece2.Reference = reference;
						piece2.ContainerReference = "";
						piece2.PieceAction = "D";
						piece2.PieceActionStatus = "";
						piece2.PieceFormatID = "2";
						piece2.PieceScanDateTime = "";
						piece2.PieceSendStatus = "";
						jobStop2.addPiece(piece2);
					}
				}
			}
		}
		// Only an unscanned pickup is processed. An already actioned match returns
		// PIECE_ALREADY_PROCESSED, and any other action returns not found.
		if (matchPiece.PieceAction.equals("P")) {
			if (!matchPiece.PieceActionStatus.equals(""))
				return PIECE_ALREADY_PROCESSED;
			// Follows the same parameter 196 switch as matchReference. The _old check uses refType
			// 1, the piece reference.
			if (ParameterSet.getInt(196) <= 0)
				return matchReferenceByHash_old(reference, matchPiece, 1, bFromBarcodeScanner, bSetStatus);
			String refKey = getHashKeyForRef(reference);
			 // Piece Reference
			if ((refKey.length() > 0) && (refKey.equals(getHashKeyForRef(matchPiece.Reference)))) {
				ScanProcessingResult processingResult = new ScanProcessingResult();
				processPiece_new(matchPiece, null, bFromBarcodeScanner, bSetStatus, processingResult);
				return processingResult.processResult;
			}
		}
		return PIECE_NOT_FOUND;
	}

	protected PieceItem findSystemGeneratedPiece() {
		// See if there is a system generated piece in this stop 
		int nAutoPieceProcessing = ParameterSet.getInt(79);
		PieceItem systemGeneratedPiece = null;
		if (nAutoPieceProcessing > 0) {
			for (int j = 0; (systemGeneratedPiece == null) && (j < appData.vJobStops.size()); j++) {
				JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
				if (jobStop.vStopIndex != appData.iStopIndex)
					continue;
				for (int i = 0; (systemGeneratedPiece == null) && (i < jobStop.vPieces.size()); i++) {
					PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(i);
					if ((piece.PieceAction.equals(scanModePieceAction)) && (piece.Reference.startsWith(jobStop.OrderNumber + "-")) && (!piece.Reference.endsWith(" [auto-generated]")) && ((piece.PieceActionStatus.equals("")) || (piece.PieceActionStatus.equals(scanModePieceActionStatus))))
						systemGeneratedPiece = piece;
				}
			}
		}
		return systemGeneratedPiece;
	}

	/**
	 * Gives the placeholder the scanned reference, renames its linked copies, and scans it if it
	 * was unscanned. Unlike the match paths, it sets no event, container, quantity or alias. It
	 * returns PROCESSED_PIECE for a newly scanned piece, PIECE_ALREADY_PROCESSED if it already had
	 * this mode's status, and otherwise PIECE_NOT_FOUND.
	 */
	protected int replaceSystemGeneratedPiece(PieceItem tempPiece, String ref, boolean bFromBarcodeScanner) {
		String sRefOld = tempPiece.Reference;
		// The piece must be removed before its Reference changes, because removal looks keys up
		// from the current reference. Rehashing afterwards files it under the new key.
		removeHashedPieceReference(tempPiece);
		tempPiece.Reference = ref;
		hashPieceReference(tempPiece);
		// Go thru the linked stops and change the ref for those pieces
		String[] sLinkedJobStopIdAry = EcUtil.sSplit(tempPiece.linkedJobStopIDs, ":");
		for (int k = EcUtil.arrayLength(sLinkedJobStopIdAry)-1; k >= 0; k--)
		{
			// Replace contents of linked piece ref
			for (int n = 0; n < appData.vJobStops.size(); n++) {
				JobStopItem linkedJobStop = (JobStopItem)appData.vJobStops.elementAt(n);
				if (!linkedJobStop.JobStopID.equals(sLinkedJobStopIdAry[k]))
					continue;
				for (int m = 0; m < linkedJobStop.vPieces.size(); m++) {
					PieceItem linkedPiece = (PieceItem)linkedJobStop.vPieces.elementAt(m);
					if (!linkedPiece.Reference.equals(sRefOld))
						continue;
					linkedPiece.Reference = ref;
				}
			}
		}
		if (tempPiece.PieceActionStatus.equals("")) {
			tempPiece.setScanned(true, bFromBarcodeScanner);
			addToScanned(tempPiece);
			return PROCESSED_PIECE;
		}
		else if (tempPiece.PieceActionStatus.equals(scanModePieceActionStatus))
			return PIECE_ALREADY_PROCESSED;
		else
			return PIECE_NOT_FOUND;
	}

	/**
	 * A fake location blocks the scan with a dialog unless the GPS allows fake locations.
	 * Otherwise the stop's proximity is checked with kind 2 for scanning on, 3 for scanning off
	 * and 0 for other modes. The listener runs enterButtonPressed with the Boolean passed as
	 * extra, and false for any other value.
	 */
	public void checkProximity(boolean bFromBarcodeScanner) {
		GPSFix fix = null;
		IGPS gps = app.getDevice().getGPS();
		if (gps != null)
			fix = gps.getLastKnownLocation();
		if ((fix != null) && (fix.bIsFakeLocation && !gps.allowFakeLocations())) {
			app.showOkDialog(49, "Fake GPS detected", gps.getFakeLocationMessage());
			return;
		}
		int proximity;
		switch (scanMode) {
			case MODE_SCAN_ON:
				proximity = 2;
				break;
			case MODE_SCAN_OFF:
				proximity = 3;
				break;
			default:
				proximity = 0;
				break;
		}
		appData.checkProximity(proximity, appData.getSelectedStop(),
			new ButtonListener() {
				public void buttonPressed(Object extra) {
					enterButtonPressed(EcUtil.isInstanceOf(Types.Boolean_t, extra) ? ((Boolean)extra).booleanValue() : false);
				}
			}, (bFromBarcodeScanner ? EcUtil.TRUE : EcUtil.FALSE), null, null);
	}

    public void enterButtonPressed(boolean bFromBarcodeScanner) {
        processScanOnOff(bFromBarcodeScanner);
    }

	/**
	 * Main scan flow for the trimmed reference; an empty reference does nothing. A not-found
	 * result while scanning on can be vetoed by setSelectedDL. With parameter 79 non-zero and not
	 * in create mode, a not-found scan may replace a placeholder piece: value 2 asks Yes/No first,
	 * and other non-zero values replace at once. Every branch ends in processMatch with the final
	 * result.
	 */
	public void processScanOnOff(boolean bFromBarcodeScanner) {
		String sPieceReference = tfPieceReference.getText().trim();
		if (sPieceReference.length() <= 0)
			return;

		// Do the search for the piece
		int nMatchResult = matchReference(sPieceReference, bFromBarcodeScanner, true);

		boolean proceed = true;
		if ((scanMode == MODE_SCAN_ON) && (nMatchResult == PIECE_NOT_FOUND))
			proceed = setSelectedDL(false);
		if (proceed){
			// Copies into final locals so the dialog listeners can use these values after this
			// method returns.
			final String sPieceRef = sPieceReference;
			final int matchResult = nMatchResult;
			final boolean bFromBarcodeScannerFinal = bFromBarcodeScanner;
					
			int nAutoPieceProcessing = ParameterSet.getInt(79);
			if ((nAutoPieceProcessing != 0) && (promptMode != PROMPT_MODE_CREATE)) {
				if (matchResult != PIECE_NOT_FOUND)
					processMatch(matchResult, bFromBarcodeScanner);
				else {
					final PieceItem tempPiece = findSystemGeneratedPiece();
					if (tempPiece == null)
						processMatch(matchResult, bFromBarcodeScanner);
					else if (nAutoPieceProcessing == 2) {
						ButtonListener yesListener = new ButtonListener() {
							public void buttonPressed(Object extra) {
								int nMatchResult = replaceSystemGeneratedPiece(tempPiece, sPieceRef, bFromBarcodeScannerFinal);
								processMatch(nMatchResult, bFromBarcodeScannerFinal);
							}
						};
						ButtonListener noListener = new ButtonListener() {
							public void buttonPressed(Object extra) {
								processMatch(matchResult, bFromBarcodeScannerFinal);
							}
						};
						String sQuestion = "Piece '" + sPieceRef + "' is not presently assigned to this stop.\n\nDo you want this piece to REPLACE system piece '" + tempPiece.Reference + "'?";
						app.showDialog(20, "Replace Piece?", sQuestion, new ButtonSpec.Yes(yesListener), new ButtonSpec.No(noListener));
					}
					else {
						int matchResult2 = replaceSystemGeneratedPiece(tempPiece, sPieceRef, bFromBarcodeScannerFinal);
						processMatch(matchResult2, bFromBarcodeScannerFinal);
					}
				}
			}
			else {
				processMatch(nMatchResult, bFromBarcodeScanner);
			}
		}
	}

	/**
	 * The sound key is built from the mode, for example "MobileNvcfgSoundScanOnPieceNotFound".
	 * Only the two prompt modes handled here react. Any other mode does nothing, and the reference
	 * stays in the field.
	 */
	protected void processPieceNotFound(final String sPieceReference, final boolean bFromBarcodeScanner) {
		String sPlaySoundKey = "MobileNvcfgSoundScan" + ((scanMode == MODE_SCAN_ON) ? "On" : "Off") + "PieceNotFound";
		switch (promptMode) {
			case PROMPT_MODE_MATCH: {
				ButtonListener yesListener = new ButtonListener() {
					public void buttonPressed(Object choice) {
						// Open the Add Piece screen with the entered reference
						state.setStateOutput(new String[] { sPieceReference, EcUtil.valueOf(bFromBarcodeScanner) });
						int[] appInput = new int[] { scanMode, promptMode };
						app.transitionState(15, appInput);
					}
				};
				ButtonListener noListener = new ButtonListener() {
					public void buttonPressed(Object choice) {
						// Clear reference and leave the scan screen unless scanning by barcode
						clearReference();
						if (!bFromBarcodeScanner)
							app.transitionState(5);
					}
				};
				app.showDialog(21, "Piece Not Found", "Do you want to add piece '" + sPieceReference + "' to this stop?", new ButtonSpec.Yes(yesListener), new ButtonSpec.No(noListener), null, null, sPlaySoundKey, 2, -1);
			}
			break;
			case PROMPT_MODE_MATCH_NEVER_ADD: {
				String sbutPlaySound = (String)appData.hNvConfig.get(sPlaySoundKey);
	            app.getDevice().playSound(sbutPlaySound, 2);
				app.showOkDialog(21, null, "Piece Not Found: '" + sPieceReference + "'");
				clearReference();
			}
			break;
		}
	}

	/**
	 * Rereads the reference field for its messages, so the field must still hold the scanned text;
	 * placeholder dialogs run before it is cleared. The debug suffix is added only to the
	 * no-duplicates and invalid-format messages.
	 */
	protected void processMatch(int nMatchResult, boolean bFromBarcodeScanner) {
		String sPieceReference = tfPieceReference.getText().trim();
		String sDebug = "";
		if (appData.bDebug) {
			sDebug = "\n\nScan value=\"" + sPieceReference + "\"";
		}
		switch (nMatchResult) {
			case PIECE_NOT_FOUND: {
				processPieceNotFound(sPieceReference, bFromBarcodeScanner);
				break;
				}
			case PROCESSED_PIECE: {
				// Piece found and action status changed:
				// clear reference, stay on same screen
				clearReference();
				// Re-focus for next scan
				setDefaultFocus();
				break;
				}
			case PIECE_ALREADY_PROCESSED: {
				// Piece already scanned
				String sPlaySoundKey = "MobileNvcfgSoundScan" + ((scanMode == MODE_SCAN_ON) ? "On" : "Off") + "PieceAlreadyProcessed";
				String sbutPlaySound = (String)appData.hNvConfig.get(sPlaySoundKey);
				app.getDevice().playSound(sbutPlaySound, 0);
				// Clear reference, stay on same screen
				app.showOkDialog(23, null, "Piece already processed: '" + sPieceReference + "'", pieceRefFocusListener);
				clearReference();
				break;
			}
			case NO_DUPLICATES: {
				// Piece already exists, no duplicates are allowed
				// Return to scan screen
				if (scanMode == MODE_SCAN_ON) {
					app.showOkDialog(25, null, "Piece already exists.  No duplicates are allowed" + sDebug, pieceRefFocusListener);
					clearReference();
				}
				break;
			}
			case PIECE_FORMAT_INVALID: {
				// Reference doesn't match the selected piece type's format
				// Return to scan screen
				app.showOkDialog(24, null, "Invalid piece format for selected piece type" + sDebug);
				clearReference();
				break;
			}
		}
	}

	/**
	 * Empties the quantity and reference fields. When the create-event parameter (66 on, 67 off)
	 * equals 2, the event type also goes back to its first entry.
	 */
	protected void clearReference() {
		if (tfPieceQuantity != null) 
			tfPieceQuantity.setText("");
		if (tfPieceReference != null) 
			tfPieceReference.setText("");

		int nCreateEvent = ParameterSet.getInt((scanMode == 1) ? 66 : 67);
		if ((cbEventType != null) && (nCreateEvent == 2))
			cbEventType.setSelectedIndex(0);

		currentBarcodeScan = "";
	}

	public IFocusable getDefaultFocus() {
		return tfPieceReference;
	}

	/**
	 * Returns whether the focus request was accepted. It returns false when there is no reference
	 * field.
	 */
	public boolean setDefaultFocus() {
		IFocusable focus = getDefaultFocus();
	    if (focus != null)
	    	return focus.requestFocus();
		return false;
	}

	/**
	 * Parameter 107 applies to scanning on and 117 to scanning off, with 0 for other modes. Any
	 * value above 0 turns quantity handling on. The values 2 and 3 make a quantity of at least 1
	 * mandatory in checkPieceQuantity.
	 */
	public int getPieceQuantityConfig() {
		return (scanMode == MODE_SCAN_ON) ?
			ParameterSet.getInt(107) :
			((scanMode == MODE_SCAN_OFF) ? ParameterSet.getInt(117) : 0);
	}

	/**
	 * Validates the quantity field when handling is on. Non-blank text that parses to NaN is
	 * rejected, as is a negative number. With config 2 or 3, a value whose integer part is below 1
	 * is also rejected; for example, "0.5" truncates to 0. On failure the field is cleared and
	 * focused, and false is returned.
	 */
	public boolean checkPieceQuantity() {
		int nPieceQuantityConfig = getPieceQuantityConfig();
		boolean bCheckOk = true;
		if ((tfPieceQuantity != null) && (nPieceQuantityConfig > 0)) {
			String sPieceQuantity = tfPieceQuantity.getText();
			float fPieceQuantity = EcUtil.parseNumber(sPieceQuantity);
      		if ((!EcUtil.isNullEmpty(sPieceQuantity)) && (Float.isNaN(fPieceQuantity))) {
    			app.showOkDialog(42, "Invalid Piece Quantity", "Piece quantity is not a number");
      			bCheckOk = false;
      		}
      		else if (fPieceQuantity < 0) {
    			app.showOkDialog(42, "Invalid Piece Quantity", "Piece quantity cannot be negative");
      			bCheckOk = false;
      		}
      		else if ((nPieceQuantityConfig == 2 || nPieceQuantityConfig == 3) && (Float.isNaN(fPieceQuantity) || (int)fPieceQuantity < 1)) {
    			app.showOkDialog(42, "Piece Quantity Required", "You must enter a piece quantity >= 1");
      			bCheckOk = false;
      		}
			if (!bCheckOk) {
				tfPieceQuantity.setText("");
				tfPieceQuantity.requestFocus();
			}
		}
		return bCheckOk;
	}

	/**
	 * Stores only a whole quantity of at least 1, truncating as it goes. For example, "2.9" stores
	 * "2", while "0.7" or non-numeric text leaves piece.Pieces unchanged.
	 */
	protected void setPieceQuantity(PieceItem piece) {
		if ((getPieceQuantityConfig() > 0) && (piece != null)) {
			if ((tfPieceQuantity != null) && (tfPieceQuantity.getText().length() > 0)) {
				float fPieceQuantity = EcUtil.parseNumber(tfPieceQuantity.getText());
				if (!Float.isNaN(fPieceQuantity)) {
					int nPieceQuantity = (int)fPieceQuantity;
					if (nPieceQuantity >= 1)
						piece.Pieces = Integer.toString(nPieceQuantity);
				}
			}
		}
	}

	/**
	 * Parameter 46 applies to scanning on and 47 to scanning off. checkPieceType uses the value 2
	 * only to title its dialog as required.
	 */
	public int getPieceTypeConfig() {
		return (scanMode == MODE_SCAN_ON) ?
			ParameterSet.getInt(46) :
			((scanMode == MODE_SCAN_OFF) ? ParameterSet.getInt(47) : 0);
	}

	/**
	 * Fails while the box still shows the "--Please Select--" entry, and focuses it. A missing box
	 * always passes.
	 */
	public boolean checkPieceType() {
		if ((cbPieceType != null) && ("--Please Select--".equals(cbPieceType.getSelectedString()))) {
			String sTitle = (getPieceTypeConfig() == 2) ? "Piece Type Required" : null;
			app.showOkDialog(42, sTitle, "Please select a piece type");
			cbPieceType.requestFocus();
			return false;
		}
		return true;
	}

	public void loadEventTypes(boolean bKeepPreviousValue) {
		if (cbEventType != null)
			getCreateEventHandler().loadEventTypes(cbEventType, false, bKeepPreviousValue);
	}

	/**
	 * Fills the scanned list with pieces at the current stop that carry this mode's action and
	 * status. It walks backwards and inserts at index 0, so the newest entries are kept in forward
	 * order. Example: with 60 scanned pieces and a cap of 50, the last 50 appear, and the final
	 * one is selected.
	 */
	public void loadScanned() {
		if (cbScanned == null)
			return;
		cbScanned.deleteAll();
		for (int j = appData.vJobStops.size() - 1; (j >= 0) && (cbScanned.size() < displayScannedMax); j--) {
			JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
			if (jobStop.vStopIndex != appData.iStopIndex)
				continue;
			for (int i = jobStop.vPieces.size() - 1; (i >= 0) && (cbScanned.size() < displayScannedMax); i--) {
				PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(i);
				if (scanMode == MODE_SCAN_ON) {
					if (piece.PieceAction.equals("P") && piece.PieceActionStatus.equals("+"))
						cbScanned.insert(0, piece.Reference, piece);
				}
				else {
					if (piece.PieceAction.equals("D") && piece.PieceActionStatus.equals("-"))
						cbScanned.insert(0, piece.Reference, piece);
				}
			}
		}
		if (cbScanned.size() > 0)
			cbScanned.setSelectedIndex(cbScanned.size() - 1);
		cbScanned.setEnabled(cbScanned.size() > 0);
	}

	/**
	 * Takes the piece list from PieceListHandler in mode 2 and keeps entries whose fourth text
	 * column equals this mode's action. Each kept entry shows its first column. Items with fewer
	 * than four columns are skipped.
	 */
	public void loadMissingPieces() {
		if (cbMissingPieces == null)
			return;
		cbMissingPieces.deleteAll();
		PieceListHandler pls = new PieceListHandler(app, 2);
		Vector pieces = pls.getPieceList(false);
		for (int i = 0; i < pieces.size(); i++) {
			Object oItem = pieces.elementAt(i);
			if ((!EcUtil.isInstanceOf(EcListItem.type, oItem)) || (EcUtil.arrayLength(((EcListItem)oItem).text) <= 3))
				continue;
			String sAction = (scanMode == MODE_SCAN_ON) ? "P" : "D";
			if (((EcListItem)oItem).text[3].equals(sAction))
				cbMissingPieces.append(((EcListItem)oItem).text[0], ((EcListItem)oItem).objData);
		}
		if (cbMissingPieces.size() > 0) 
			cbMissingPieces.setSelectedIndex(0);
		cbMissingPieces.setEnabled(cbMissingPieces.size() > 0);
	}

	/**
	 * Appends the piece, trims the oldest entries down to the cap, and selects the newest. The
	 * piece is also removed from the missing list even when there is no scanned box.
	 */
	public void addToScanned(PieceItem piece) {
		if ((cbScanned != null) && (piece != null)) {
			cbScanned.append(piece.Reference, piece);
			while (cbScanned.size() > displayScannedMax)
				cbScanned.delete(0);
			cbScanned.setSelectedIndex(cbScanned.size() - 1);
			cbScanned.setEnabled(cbScanned.size() > 0);
		}
		removeFromMissing(piece);
	}

	/**
	 * Removes only the first entry holding this exact object, then reselects the top entry.
	 */
	public void removeFromMissing(PieceItem piece) {
		if ((cbMissingPieces != null) && (piece != null)) {
			for (int j = 0; j < cbMissingPieces.size(); j++) {
				if (cbMissingPieces.getObject(j) == piece) {
					cbMissingPieces.delete(j);
					break;
				}
			}
			if (cbMissingPieces.size() > 0)
				cbMissingPieces.setSelectedIndex(0);
			cbMissingPieces.setEnabled(cbMissingPieces.size() > 0);
		}
	}

	/**
	 * Undoes the selected scan. A piece added on the device is removed from every job stop at the
	 * current stop. Any other piece is marked unscanned and the missing list is reloaded so it
	 * reappears. The entry is then deleted and the last remaining entry selected. Exceptions are
	 * printed and the box's enabled state is still updated.
	 */
	public void unscanSelectedPiece() {
		if (cbScanned != null) {
			Object oPiece = cbScanned.getSelectedObject();
			if (EcUtil.isInstanceOf(PieceItem.type, oPiece)) {
				try {
					if (((PieceItem)oPiece).bMobileAdded) {
						for (int i = 0; i < appData.vJobStops.size(); i++) {
							JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(i);
							if (jobStop.vStopIndex != appData.iStopIndex)
								continue;
							for (int j = jobStop.vPieces.size() - 1; j >= 0; j--) {
								Object piece = jobStop.vPieces.elementAt(j);
								if (oPiece == piece)
									jobStop.vPieces.removeElementAt(j);
							}
						}
					}
					else {
						((PieceItem)oPiece).setScanned(false, false);
						loadMissingPieces();
					}
					cbScanned.delete(cbScanned.getSelectedIndex());
					if (cbScanned.size() > 0)
						cbScanned.setSelectedIndex(cbScanned.size() - 1);
				}
				catch (Exception ex)  { ex.printStackTrace(); }
			}
			cbScanned.setEnabled(cbScanned.size() > 0);
		}
	}

	public void checkAllPiecesScanned() {
		checkAllPiecesScanned(null);
	}

	/**
	 * Every piece at the current stop with this mode's action must show this mode's status, and
	 * the search stops at the first that does not. If all are done, passAction runs, or state 4
	 * opens when it is null. Otherwise an OK/Cancel warning appears: OK continues the same way and
	 * Cancel does nothing.
	 */
	public void checkAllPiecesScanned(final ButtonListener passAction) {
		boolean bAllPiecesScanned = true;
		for (int j = 0; bAllPiecesScanned && (j < appData.vJobStops.size()); j++) {
			JobStopItem jobStop = (JobStopItem)appData.vJobStops.elementAt(j);
			if (jobStop.vStopIndex != appData.iStopIndex)
				continue;
			for (int i = 0; bAllPiecesScanned && (i < jobStop.vPieces.size()); i++) {
				PieceItem piece = (PieceItem)jobStop.vPieces.elementAt(i);
				if ((piece.PieceAction.equals(scanModePieceAction)) && (!piece.PieceActionStatus.equals(scanModePieceActionStatus)))
					bAllPiecesScanned = false;
			}
		}

		if (bAllPiecesScanned) {
			if (passAction != null)
				passAction.buttonPressed(null);
			else
				app.transitionState(4);
		}
		else {
			ButtonListener okListener = new ButtonListener(){
				public void buttonPressed(Object extra){
					if (passAction != null) {
						passAction.buttonPressed(null);
						return;
					}
					app.transitionState(4);
				}
			};
			String sMessage = "Not all pieces are scanned " + ((scanMode == MODE_SCAN_ON) ? "on" : "off");
			String sTitle = (scanMode == MODE_SCAN_ON) ? "Scan On" : "Scan Off";
			app.showDialog(26, sTitle, sMessage, new ButtonSpec.Ok(okListener), ButtonSpec.Cancel.NoOp);
		}
	}

	// Base implementation has no container selection
    public String getSelectedContainer(boolean parentContainersOnly)
    {
        // Returning null leaves both container setters with nothing to apply. processPiece_new
        // also treats already-scanned pieces as reached without a container.
        return null;
    }
    /**
     * Returning true lets a not-found scan while scanning on go on to placeholder handling and
     * processMatch.
     */
    protected boolean setSelectedDL(boolean autoTransition){return true;}

    public boolean showContainer() {
    	return false;
    }


	// This is used only when the new scanning logic is enabled  
	protected static class Container extends Vector {
		/**
		 * Failure reasons set inside setContainerReference_new. Only WRONG_CONTAINER and
		 * CONTAINER_LOOP produce messages.
		 */
		public static final int CONTAINER_OK = 0;
		public static final int WRONG_CONTAINER = 1;
		public static final int CONTAINER_LOOP = 2;
		public static final Class type = Container.class;
		/**
		 * Prefix of the group containers holding pieces that share one reference.
		 * processContainer_new and matchReference_new recognise groups by this prefix.
		 */
		public static final String DUMMY_PREFIX = "MoreThanOnePieceWithReference=";
		public String containerRef = "";
		/**
		 * Stays null until hashPieceReference_new learns the next container up, from the piece's
		 * level-2 or level-3 value or from a child linked later.
		 */
		public String parentContainer = null;
		public Container(String containerRef) {
			this.containerRef = containerRef;
		}
		public Container(String containerRef, String parentContainer) {
			this.containerRef = containerRef;
			this.parentContainer = parentContainer;
		}
	}

	/**
	 * Gathers the outcome of every piece visited in one scan. Its combined result, require-return
	 * count, container flag and messages drive the feedback in matchReference_new.
	 */
	protected class ScanProcessingResult {
		public Vector vWrongContainerMessages;
		public Vector vContainerLoopMessages;
		/**
		 * Starts at 0, which is PIECE_NOT_FOUND, so a scan that visits no pieces reports not
		 * found.
		 */
		public int processResult = 0;
		public int numRequireReturn = 0;
		public boolean bSetContainer = false;
		private int wrongContainerMessagesLength;
		private int containerLoopMessagesLength;
		public ScanProcessingResult() {
			super();
		}
		public void update(int processResult, int numRequireReturn, boolean bSetContainer, String wrongContainerMessages, String containerLoopMessages) {
			update(processResult, numRequireReturn);
			update(bSetContainer, wrongContainerMessages, containerLoopMessages);
		}
		/**
		 * Example: updates with 2, then 4, then 1 end at 1, while 2 then 4 stay at 2, because the
		 * first non-zero result sticks. Require-return counts add up across calls.
		 */
		public void update(int processResult, int numRequireReturn) {
			// A processed piece wins over any other result
			if (processResult == 1)
				this.processResult = 1;
			else if ((this.processResult == 0) && (processResult != 0))
				this.processResult = processResult;
			this.numRequireReturn += numRequireReturn;
		}
		/**
		 * The container flag is ORed across calls. Messages are kept once each, compared by text,
		 * and their lengths plus one per newline presize the joining buffer.
		 */
		public void update(boolean bSetContainer, String wrongContainerMessage, String containerLoopMessage) {
			this.bSetContainer = this.bSetContainer || bSetContainer;
			if (!EcUtil.isNullEmpty(wrongContainerMessage)) {
				if (vWrongContainerMessages == null)
					vWrongContainerMessages = new Vector();
				if (!vWrongContainerMessages.contains(wrongContainerMessage)) {
					vWrongContainerMessages.addElement(wrongContainerMessage);
					// We add one because we're adding one \n per message
					wrongContainerMessagesLength += (wrongContainerMessage.length() + 1);
				}
			}
			if (!EcUtil.isNullEmpty(containerLoopMessage)) {
				if (vContainerLoopMessages == null)
					vContainerLoopMessages = new Vector();
				if (!vContainerLoopMessages.contains(containerLoopMessage)) {
					vContainerLoopMessages.addElement(containerLoopMessage);
					// We add one because we're adding one \n per message
					containerLoopMessagesLength += (containerLoopMessage.length() + 1);
				}
			}
		}
		/**
		 * Joins the stored messages with newlines. It returns null when none were recorded, which
		 * callers treat as nothing to show.
		 */
		public String getWrongContainerMessages() {
			if (vWrongContainerMessages != null) {
				StringBuffer sb = new StringBuffer(wrongContainerMessagesLength);
				for (int i = 0, size = vWrongContainerMessages.size(); i < size; i++) {
					if (i > 0)
						sb.append("\n");
					sb.append(vWrongContainerMessages.elementAt(i));
				}
				return sb.toString();
			}
			return null;
		}
		/**
		 * Same joining as for wrong-container messages, applied to loop messages. It returns null
		 * when none were recorded.
		 */
		public String getContainerLoopMessages() {
			if (vContainerLoopMessages != null) {
				StringBuffer sb = new StringBuffer(containerLoopMessagesLength);
				for (int i = 0, size = vContainerLoopMessages.size(); i < size; i++) {
					if (i > 0)
						sb.append("\n");
					sb.append(vContainerLoopMessages.elementAt(i));
				}
				return sb.toString();
			}
			return null;
		}
	}

}
