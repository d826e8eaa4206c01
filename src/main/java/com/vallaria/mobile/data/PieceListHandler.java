/*
 * Builds the list of pieces shown for the selected stop as a Vector of EcListItem rows, which can
 * be nested. Every job stop whose vStopIndex equals appData.iStopIndex contributes its pieces.
 * Each piece gets a bit mask (completed or missing, plus pickup or delivery) and is kept only if
 * that mask passes the requested filter. Kept pieces can be nested under Missing and Completed
 * headers with Deliver and Pickup children, and under one node per container. Each row lands in
 * whichever Vector is current when it is added. The shorter overloads reuse the filter given at
 * construction.
 */
package com.vallaria.mobile.data;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.Types;

import java.util.Hashtable;
import java.util.Vector;

public class PieceListHandler extends DataHandler
{
	/**
	 * Filter flags are single bits so they can be OR-ed together; ALL_PIECES is zero and turns
	 * filtering off rather than matching a bit.
	 */
	public static final int ALL_PIECES			= 0;
	public static final int COMPLETED_PIECES	= 1;
	public static final int MISSING_PIECES		= 2;
	public static final int PU_PIECES			= 4;
	public static final int DL_PIECES			= 8;

	private int pieceFilter;

	/**
	 * Uses the shared ApplicationData.app and a filter of 0, so every piece is listed.
	 */
	public PieceListHandler()
	{
		this (ApplicationData.app, 0);
	}

	public PieceListHandler (IApplication _app, int _pieceFilter)
	{
		super (_app);
		pieceFilter = _pieceFilter;
	}

	/**
	 * The title is the address of the stop at appData.iStopIndex in vStops; an index outside
	 * vStops makes elementAt throw.
	 */
	public String getTitle()
	{
		return (((StopItem) appData.vStops.elementAt (appData.iStopIndex)).getAddress());
	}

	public Vector getPieceList()
	{
		return (getPieceList (false));
	}

	/**
	 * Matches with all-bits logic and never groups by action.
	 */
	public Vector getPieceList (boolean bGroupContainers)
	{
		return (getPieceList (pieceFilter, false, bGroupContainers, false));
	}

	public Vector getPieceList (int _pieceFilter, boolean bAnyMatch, boolean bGroupContainers, boolean bGroupByAction)
	{
		JobStopItem		jobStopItem;
		PieceItem		pieceItem;
		PieceTypeItem	pieceTypeItem;
		String			pieceCode;
		Vector			list = new Vector();
		Vector			currList;
		EcListItem		listItem;

		EcListItem		missingPieces = null;
		EcListItem		missingPiecesPU = null;
		EcListItem		missingPiecesDL = null;
		EcListItem		completedPieces = null;
		EcListItem		completedPiecesPU = null;
		EcListItem		completedPiecesDL = null;
		// Maps a container key to that container's child Vector, so later pieces of the same
		// container join the node made by the first one.
		Hashtable		htPieces = (bGroupContainers ? new Hashtable() : null);
		int				filter;
		boolean			bMatchFilter;
		int				bits;
		String			containerKey;
		Object			containerEntry;
		String[]		listData;
		EcListItem		containerListItem;
		Vector			containerList;
		String			qty;

		// Headers are built before the loop so pieces can be dropped into them. A top-level header
		// joins the result only when the filter is 0 or includes its bit. Its intData counts
		// pieces until the loop ends.
		if (bGroupByAction)
		{
			missingPiecesDL = new EcListItem( new String[]{ "Deliver", "0" }, 0, new Vector() );
			missingPiecesPU = new EcListItem( new String[]{ "Pickup", "0" }, 0, new Vector() );

			currList = new Vector();
			currList.addElement( missingPiecesDL );
			currList.addElement( missingPiecesPU );

			missingPieces = new EcListItem( new String[]{ "Missing Pieces", "0" }, 0, currList );

			if ( _pieceFilter == ALL_PIECES || (_pieceFilter & MISSING_PIECES) != 0 )
			{
				list.addElement( missingPieces );
			}

			completedPiecesDL = new EcListItem( new String[]{ "Deliver", "0" }, 0, new Vector() );
			completedPiecesPU = new EcListItem( new String[]{ "Pickup", "0" }, 0, new Vector() );

			currList = new Vector();
			currList.addElement( completedPiecesDL );
			currList.addElement( completedPiecesPU );

			completedPieces = new EcListItem( new String[]{ "Completed Pieces", "0" }, 0, currList );

			if ( _pieceFilter == ALL_PIECES || (_pieceFilter & COMPLETED_PIECES) != 0 )
			{
				list.addElement( completedPieces );
			}
		}

		for ( int si=0 ; si < appData.vJobStops.size() ;si++ )
		{
			jobStopItem = (JobStopItem) appData.vJobStops.elementAt( si );

			if ( jobStopItem.vStopIndex == appData.iStopIndex )
			{
						for ( int pi=0 ; pi < jobStopItem.vPieces.size() ;pi++ )
						{
							currList = list;

							pieceItem = (PieceItem) jobStopItem.vPieces.elementAt( pi );

							// Example: a missing piece with action "D" gets 2 | 8 = 10; an action
							// other than "P" or "D" adds no action bit.
							filter = (pieceItem.isCompleted() ? COMPLETED_PIECES : MISSING_PIECES);

							if ( pieceItem.PieceAction.equals( "P" ) )
							{
								filter |= PU_PIECES;
							}
							else
							if ( pieceItem.PieceAction.equals( "D" ) )
							{
								filter |= DL_PIECES;
							}

							bMatchFilter = true;

							// With bAnyMatch, one shared bit is enough. Otherwise every bit set in
							// _pieceFilter must also be set in filter: for _pieceFilter 6 and
							// filter 10, bit 2 matches, bit 4 fails and the loop stops with no
							// match.
							if ( _pieceFilter != 0 )
							{
								if ( bAnyMatch )
								{
									if ( (filter & _pieceFilter) == 0 )
									{
										bMatchFilter = false;
									}
								}
								else
								{
									bits = 0x01;
									while ( bMatchFilter && bits <= _pieceFilter )
									{
										if ( (bits & _pieceFilter) != 0 )
										{
											if ( (bits & filter) != 0 )
											{
												bMatchFilter = true;
											}
											else
											{
												bMatchFilter = false;
											}
										}

										bits = bits << 1;
									}
								}
							}

							if ( bMatchFilter )
							{
								// The piece code is empty when the piece has no type, and "None"
								// when its type ID is not found in ParameterSet.
								pieceCode = "";
								if ( pieceItem.PieceTypeID.length() > 0 )
								{
									pieceTypeItem = ParameterSet.getPieceType( pieceItem.PieceTypeID );
									if ( pieceTypeItem != null )
									{
										pieceCode = pieceTypeItem.PieceCode;
									}
									else
									{
										pieceCode = "None";
									}
								}

								// A piece with neither a pickup nor a delivery action stays in the
								// top-level header's own Vector, beside the Deliver and Pickup
								// children, and is counted only there.
								if ( bGroupByAction )
								{
									if ( (filter & MISSING_PIECES) != 0 )
									{
										currList = (Vector)missingPieces.objData;
										missingPieces.intData++;
										if ( (filter & PU_PIECES) != 0 )
										{
											currList = (Vector)missingPiecesPU.objData;
											missingPiecesPU.intData++;
										}
										else
										if ( (filter & DL_PIECES) != 0 )
										{
											currList = (Vector)missingPiecesDL.objData;
											missingPiecesDL.intData++;
										}
									}
									else
									if ( (filter & COMPLETED_PIECES) != 0 )
									{
										currList = (Vector)completedPieces.objData;
										completedPieces.intData++;
										if ( (filter & PU_PIECES) != 0 )
										{
											currList = (Vector)completedPiecesPU.objData;
											completedPiecesPU.intData++;
										}
										else
										if ( (filter & DL_PIECES) != 0 )
										{
											currList = (Vector)completedPiecesDL.objData;
											completedPiecesDL.intData++;
										}
									}
								}

								if ( bGroupContainers && pieceItem.ContainerReference.length() > 0 )
								{
									// The job stop ID keeps equal container references from
									// different job stops apart. With action grouping, a prefix
									// such as "M:P:" also splits one container across the headers
									// its pieces fall under.
									containerKey = jobStopItem.JobStopID + ":" + pieceItem.ContainerReference;

									if ( bGroupByAction )
									{
										containerKey = ((filter & COMPLETED_PIECES) != 0 ? "C:" : "M:") + pieceItem.PieceAction + ":" + containerKey;
									}

									containerEntry = htPieces.get( containerKey );

									if ( containerEntry == null )
									{
										containerList = new Vector();
										htPieces.put( containerKey, containerList );

										// Only a missing container row carries the ship-to code.
										if ( (filter & MISSING_PIECES) != 0 )
										{
											listData = new String[]{ pieceItem.ContainerReference, jobStopItem.CustomerShipToCode };
										}
										else
										{
											listData = new String[]{ pieceItem.ContainerReference };
										}

										// Index -1 marks a container row, while piece rows carry
										// their index pi within the job stop's vPieces.
										containerListItem = new EcListItem( listData, -1, containerList );

										currList.addElement( containerListItem );

										currList = containerList;
									}
									else
									if ( EcUtil.isInstanceOf( Types.Vector_t, containerEntry ) )
									{
										currList = (Vector)containerEntry;
									}
								}

								// A quantity of 1 or none shows nothing; "3" shows as "(3)".
								if ( EcUtil.isNullEmpty( pieceItem.Pieces ) || pieceItem.Pieces.equals( "1" ) )
								{
									qty = "";
								}
								else
								{
									qty = "(" + pieceItem.Pieces + ")";
								}

								// Missing pieces outside any container carry the ship-to code
								// themselves, since no container row shows it for them.
								if ( (filter & MISSING_PIECES) != 0 && bGroupContainers && pieceItem.ContainerReference.length() == 0 )
								{
									if ( bGroupByAction )
									{
										listData = new String[]{pieceItem.Reference, qty, pieceCode, pieceItem.PieceSendStatus, jobStopItem.CustomerShipToCode};
									}
									else
									{
										listData =
										new String[]{pieceItem.Reference, qty, pieceCode, pieceItem.PieceAction, pieceItem.PieceActionStatus, pieceItem.PieceSendStatus, jobStopItem.CustomerShipToCode};
									}
								}
								else
								{
									// Grouping by action drops the PieceAction and
									// PieceActionStatus columns.
									if ( bGroupByAction )
									{
										listData = new String[]{pieceItem.Reference, qty, pieceCode, pieceItem.PieceSendStatus};
									}
									else
									{
										listData = new String[]{pieceItem.Reference, qty, pieceCode, pieceItem.PieceAction, pieceItem.PieceActionStatus, pieceItem.PieceSendStatus};
									}
								}

								listItem = new EcListItem( listData, pi, pieceItem );
								currList.addElement( listItem );
							}
						}
			}
		}

		// Counts are final only after the loop, so the header labels are set here. Each intData is
		// then replaced by that header's filter mask, which callers see instead of the count.
		if ( bGroupByAction )
		{
			missingPieces.text[1] = "(" + EcUtil.valueOf( missingPieces.intData ) + ")";
			missingPiecesDL.text[1] = "(" + EcUtil.valueOf( missingPiecesDL.intData ) + ")";
			missingPiecesPU.text[1] = "(" + EcUtil.valueOf( missingPiecesPU.intData ) + ")";
			completedPieces.text[1] = "(" + EcUtil.valueOf( completedPieces.intData ) + ")";
			completedPiecesDL.text[1] = "(" + EcUtil.valueOf( completedPiecesDL.intData ) + ")";
			completedPiecesPU.text[1] = "(" + EcUtil.valueOf( completedPiecesPU.intData ) + ")";

			missingPieces.intData = MISSING_PIECES;
			missingPiecesDL.intData = MISSING_PIECES | DL_PIECES;
			missingPiecesPU.intData = MISSING_PIECES | PU_PIECES;
			completedPieces.intData = COMPLETED_PIECES;
			completedPiecesDL.intData = COMPLETED_PIECES | DL_PIECES;
			completedPiecesPU.intData = COMPLETED_PIECES | PU_PIECES;
		}

		// Clearing the lookup table leaves the container Vectors intact, because the returned list
		// items still hold them.
		if ( htPieces != null )
		{
			htPieces.clear();
		}

		return (list);
	}

}
