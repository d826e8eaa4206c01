/*
 * Binds a list of EcListItem rows to stop-list layouts. Each row gets one of several layouts
 * chosen from its own format number, and its text fields are filled from the item's text array,
 * colored with job and timing colors taken from ApplicationData. The constructor picks the
 * adapter's default layout from a ParameterSet value. When checkboxes are requested, it also
 * builds one CheckBox per item, and getView later replaces the slot for each position it draws and
 * wires clicks back into the item's bChecked flag and an optional listener. refreshCheckboxes,
 * setAllChecked and areAnyChecked sync or read that checked state, while the IAssociatedObjectList
 * methods expose the adapter as an indexable list built on ArrayAdapter's add, insert and remove.
 */
package com.vallaria.mobile.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TableRow;
import android.widget.TextView;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.IApplication;
import com.vallaria.mobile.IAssociatedObjectList;
import com.vallaria.mobile.R;
import com.vallaria.mobile.data.ApplicationData;
import com.vallaria.mobile.data.EcListItem;
import com.vallaria.mobile.data.JobInfo;
import com.vallaria.mobile.data.JobStopInfo;
import com.vallaria.mobile.data.JobStopItem;
import com.vallaria.mobile.data.ParameterSet;
import com.vallaria.mobile.data.StopItem;
import com.vallaria.mobile.data.StopListHandlerBase;

import java.util.ArrayList;
import java.util.List;

/**
 * An item's objData, when it is an Integer, selects the row format. Its intData is then read
 * either as an on-demand job key or as an index into appData.vStops, depending on that format.
 */
public class StopListAdapter extends ArrayAdapter<EcListItem>
  implements IAssociatedObjectList
{
  /**
   * Called from a row checkbox click after the item's bChecked has already been set to the box's
   * new state; it receives that state, this adapter and the item.
   */
  public static interface ICheckboxListener
  {
    void onCheckedStateChanged(boolean bChecked, final IAssociatedObjectList list, final EcListItem item);
  }

  private IApplication app = null;
  private ApplicationData appData = null;
  private LayoutInflater inflater = null;
  /**
   * Holds one slot per item position, created in the constructor. It is null when the adapter was
   * built without checkboxes, and getView and the checkbox methods test that null to skip all
   * checkbox handling.
   */
  private ArrayList<CheckBox> checkboxes = null;
  /**
   * Stored only when checkboxes are enabled, so a listener passed with bWithCheckboxes false is
   * never called.
   */
  private ICheckboxListener checkboxListener = null;

  /**
   * Builds a plain list with no checkboxes and no listener.
   */
  public StopListAdapter(IApplication app, Context context, List<EcListItem> items)
  {
    this(app, context, items, false, null);
  }

  public StopListAdapter(IApplication app, Context context, List<EcListItem> items, boolean bWithCheckboxes)
  {
    this(app, context, items, bWithCheckboxes, null);
  }

  /**
   * The layout id given to ArrayAdapter comes from a ParameterSet value, not from the items.
   * getView chooses each row's layout from the item itself, so this id does not decide the rows it
   * draws.
   */
  public StopListAdapter(IApplication app, Context context, List<EcListItem> items, boolean bWithCheckboxes, final ICheckboxListener listener)
  {
    super(context, getLayoutIdForStopFormat(ParameterSet.getInt(33)), items);
    this.app = app;
    appData = app.getData();
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    if (bWithCheckboxes)
    {
      // Each pre-built checkbox starts with its item's bChecked, so refreshCheckboxes and
      // setAllChecked have a box for every initial position before any row is drawn.
      checkboxes = new ArrayList<CheckBox>(items.size());
      for (int i = 0; i < items.size(); i++)
      {
        CheckBox checkbox = new CheckBox(context);
        checkbox.setChecked(items.get(i).bChecked);
        checkboxes.add(checkbox);
      }
      checkboxListener = listener;
    }
  }

  /**
   * A null format maps to 1, which gives the same layout as the int overload's fallback.
   */
  public static int getLayoutIdForStopFormat(Integer objFormat)
  {
    return getLayoutIdForStopFormat((objFormat != null) ? objFormat.intValue() : 1);
  }

  /**
   * Formats that share a layout differ only in how getView fills its fields. Any value not listed
   * here, for example 9 or -3, falls through to stoplistui1, just like format 1.
   */
  public static int getLayoutIdForStopFormat(int format)
  {
    switch (format)
    {
    case 1:
      return R.layout.stoplistui1;

    case -2:
    case 0:
    case 2:
    case 3:
    case 5:
    case 8:
      return R.layout.stoplistui0;

    case 4:
    case 6:
    case 7:
      return R.layout.stoplistui4;

    case -1:
      return R.layout.stoplistuiondemand;
    }
    return R.layout.stoplistui1;
  }

  /**
   * Builds or reuses a row for position pos. It picks the layout from the item's format, adds a
   * fresh checkbox if enabled, derives colors from ApplicationData and fills the fields per
   * format, then shows the distance and the priority background.
   */
  @Override public View getView(final int pos, View convertView, ViewGroup parent)
  {
    EcListItem item = getItem(pos);
    // Items whose objData is not an Integer render as format 1.
    int iFormat = 1;
    if (item.objData instanceof Integer)
      iFormat = ((Integer)item.objData).intValue();
    final int iLayout = getLayoutIdForStopFormat(iFormat);
    // A recycled view is reused only when its id equals the chosen layout id; otherwise a new row
    // is inflated without a parent.
    View stoplistitem = (convertView != null && convertView.getId() == iLayout) ?
                        convertView : inflater.inflate(iLayout, null);
    TableRow rowCheckboxAndStop = (TableRow)stoplistitem.findViewById(R.id.row0);
    // Only layouts with a row0 TableRow get a checkbox. The new box is inserted at index 0 so it
    // sits before the stop fields, and it replaces this position's slot in checkboxes.
    if (checkboxes != null && rowCheckboxAndStop != null)
    {
      CheckBox checkbox = new CheckBox(getContext());
      checkbox.setChecked(item.bChecked);
      // The click handler writes the box's state straight into the item, so item.bChecked is the
      // value that areAnyChecked and refreshCheckboxes rely on.
      checkbox.setOnClickListener(new android.view.View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (v instanceof Checkable)
          {
            item.bChecked = ((Checkable)v).isChecked();
            if (checkboxListener != null)
              checkboxListener.onCheckedStateChanged(item.bChecked, StopListAdapter.this, item);
          }
        }
      });
      checkboxes.set(pos, checkbox);
      rowCheckboxAndStop.addView(checkbox, 0);
    }

    TextView tvStopRef = (TextView)stoplistitem.findViewById(R.id.field0);
    TextView tvCommodityName = (TextView)stoplistitem.findViewById(R.id.field1);
    TextView tvStopCityETA = (TextView)stoplistitem.findViewById(R.id.field2);

    // Every color starts as the reference field's current text color, so rows without job data
    // keep the layout's own color. tvDistance stays null unless a branch below picks a distance
    // field.
    String strDistance = null;
    int iColorJobRef = tvStopRef.getCurrentTextColor();
    int iColorJobTime = iColorJobRef;
    int iColorJobRoTime = iColorJobRef;
    TextView tvDistance = null;

    // On-demand rows look up the job by intData and take the job color plus two time colors. Index
    // 0 of getTimeColors feeds iColorJobTime and index 1 feeds iColorJobRoTime.
    if (iFormat == StopListHandlerBase.FORMAT_ON_DEMAND.intValue())
    {
      JobInfo onDemandJob = appData.getOnDemandJob(item.intData);
      iColorJobRef = appData.getJobColor(null, onDemandJob);
      int[] jobColors = appData.getTimeColors(onDemandJob);
      iColorJobTime = jobColors[0];
      iColorJobRoTime = jobColors[1];
      final JobStopInfo firstStop = onDemandJob.getFirstJobStop(appData);
      final JobStopInfo lastStop = onDemandJob.getLastJobStop(appData);
      // The distance goes after the pickup field while the first stop's pickup is incomplete.
      // Otherwise it goes after the delivery field when the last stop is a JobStopItem, and if
      // neither holds, no distance is shown.
      if (firstStop instanceof JobStopItem && !((JobStopItem)firstStop).isPickupCompleted())
      {
        tvDistance = (TextView)stoplistitem.findViewById(R.id.field4);
      }
      else if (lastStop instanceof JobStopItem)
      {
        tvDistance = (TextView)stoplistitem.findViewById(R.id.field5);
      }
    }
    else if (item.intData >= 0 && item.intData < appData.vStops.size())
    {
      StopItem stopitem = (StopItem)appData.vStops.elementAt(item.intData);
      iColorJobRef = appData.getJobColor(stopitem.StopType);
      iColorJobTime = appData.getTimeColor(stopitem);
    }
    SpannableString ssRef;
    SpannableString sstiming;
    // Each case reads item.text at fixed positions, so the array must reach that case's highest
    // index: for example 11 entries for -2 and 16 for -1.
    switch (iFormat)
    {
    case -2:
      ssRef = new SpannableString(item.text[0]);
      ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
      tvStopRef.setText(ssRef);
      tvCommodityName.setText(item.text[1]);
      // Joins entries 2 and 3 with a space into one timed field.
      sstiming = new SpannableString(item.text[2] + " " + item.text[3]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvStopCityETA.setText(sstiming);
      {
        // The summed length of entries 3 through 8 only sets the buffer's initial capacity. The
        // appended entries 4 through 10 decide the text, and StringBuffer grows as needed.
        int iTextLen = computeLength(item.text, 3, 8);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[4]).
          append(item.text[5]).append(item.text[6]).
          append(item.text[7]).append(item.text[8]).
          append(item.text[9]).append(item.text[10]);
        TextView tvCityState = (TextView)stoplistitem.findViewById(R.id.field3);
        tvCityState.setText(cityState.toString());
      }
      break;

    // This layout shows entries 0, 1, 3 and 5, pickup from 7..9 and delivery from 12..14; entries
    // 2, 4, 6 and 11 are not displayed.
    case -1:
      {
        TextView tvStopTime = (TextView)stoplistitem.findViewById(R.id.field3);
        TextView tvPickup = (TextView)stoplistitem.findViewById(R.id.field4);
        TextView tvDelivery = (TextView)stoplistitem.findViewById(R.id.field5);

        ssRef = new SpannableString(item.text[0]);
        ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
        tvStopRef.setText(ssRef);
        tvCommodityName.setText(item.text[1]);
        sstiming = new SpannableString(item.text[3]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvStopCityETA.setText(sstiming);
        sstiming = new SpannableString(item.text[5]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobRoTime), 0, sstiming.length(), 0);
        tvStopTime.setText(sstiming);
        tvPickup.setText(item.text[7] + item.text[8] + item.text[9]);
        tvDelivery.setText(item.text[12] + item.text[13] + item.text[14]);
        // Both parts are trimmed and joined, for example " 12 " and "km" give "12km". The result
        // is appended to the pickup or delivery text further down.
        strDistance = item.text[10].trim() + item.text[15].trim();
      }
      break;

    case 0:
      tvStopRef.setText(item.text[0]);
      sstiming = new SpannableString(item.text[1]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvCommodityName.setText(sstiming);
      sstiming = new SpannableString(item.text[2]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvStopCityETA.setText(sstiming);
      {
        int iTextLen = computeLength(item.text, 3, 7);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[3]).
          append(item.text[4]).append(item.text[5]).
          append(item.text[6]).append(item.text[7]);
        SpannableString ssink = new SpannableString(cityState.toString());
        // Only the final entry is colored with the job color. For example, parts "Springfield", ",
        // ", "IL", " ", "A1" give a 19-character string with the span over characters 17 to 19.
        ssink.setSpan(new ForegroundColorSpan(iColorJobRef), ssink.length() - item.text[7].length(), ssink.length(), 0);
        TextView tvCityState = (TextView)stoplistitem.findViewById(R.id.field3);
        tvCityState.setText(ssink);
      }
      strDistance = item.text[8];
      tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      break;

    // Format 1 puts entries 2..6 into the ETA field itself and fills no field3; its distance is
    // entry 7.
    case 1:
      tvStopRef.setText(item.text[0]);
      sstiming = new SpannableString(item.text[1]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvCommodityName.setText(sstiming);
      {
        int iTextLen = computeLength(item.text, 2, 6);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[2]).
          append(item.text[3]).append(item.text[4]).
          append(item.text[5]).append(item.text[6]);
        tvStopCityETA.setText(cityState.toString());
      }
      strDistance = item.text[7];
      tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      break;

    case 2:
      ssRef = new SpannableString(item.text[0]);
      ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
      tvStopRef.setText(ssRef);
      tvCommodityName.setText(item.text[1]);
      sstiming = new SpannableString(item.text[2]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvStopCityETA.setText(sstiming);
      {
        int iTextLen = computeLength(item.text, 3, 7);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[3]).
          append(item.text[4]).append(item.text[5]).
          append(item.text[6]).append(item.text[7]);
        TextView tvCityState = (TextView)stoplistitem.findViewById(R.id.field3);
        tvCityState.setText(cityState.toString());
      }
      strDistance = item.text[8];
      tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      break;

    case 3:
      tvStopRef.setText(item.text[0]);
      sstiming = new SpannableString(item.text[1]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvCommodityName.setText(sstiming);
      sstiming = new SpannableString(item.text[2]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvStopCityETA.setText(sstiming);
      {
        int iTextLen = computeLength(item.text, 3, 7);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[3]).
          append(item.text[4]).append(item.text[5]).
          append(item.text[6]).append(item.text[7]);
        TextView tvCityState = (TextView)stoplistitem.findViewById(R.id.field3);
        tvCityState.setText(cityState.toString());
      }
      strDistance = item.text[8];
      tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      break;

    case 4:
      {
        TextView tvStopTime = (TextView)stoplistitem.findViewById(R.id.field3);
        TextView tvRODate = (TextView)stoplistitem.findViewById(R.id.field4);
        TextView tvROReqTime = (TextView)stoplistitem.findViewById(R.id.field5);
        TextView tvRODriver = (TextView)stoplistitem.findViewById(R.id.field6);

        ssRef = new SpannableString(item.text[0]);
        ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
        tvStopRef.setText(ssRef);
        tvCommodityName.setText(item.text[1]);
        sstiming = new SpannableString(item.text[2]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvStopCityETA.setText(sstiming);
        sstiming = new SpannableString(item.text[3]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvStopTime.setText(sstiming);
        tvRODate.setText(item.text[4]);
        // The request-time field is made visible only when entry 5 has text; otherwise it keeps
        // the layout's visibility.
        if (!EcUtil.isNullEmpty(item.text[5]))
        {
          tvROReqTime.setVisibility(View.VISIBLE);
          tvROReqTime.setText(item.text[5]);
        }
        {
          // Driver text is entries 6 through 9 concatenated without separators.
          int iTextLen = computeLength(item.text, 6, 9);
          StringBuffer sbRoDriver = new StringBuffer(iTextLen).
            append(item.text[6]).append(item.text[7]).
            append(item.text[8]).append(item.text[9]);
          tvRODriver.setText(sbRoDriver.toString());
        }
        strDistance = item.text[10];
        tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      }
      break;

    case 5:
      ssRef = new SpannableString(item.text[0]);
      ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
      tvStopRef.setText(ssRef);
      tvCommodityName.setText(item.text[1]);
      sstiming = new SpannableString(item.text[2]);
      sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
      tvStopCityETA.setText(sstiming);
      {
        int iTextLen = computeLength(item.text, 3, 8);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[3]).
          append(item.text[4]).append(item.text[5]).
          append(item.text[6]).append(item.text[7]).
          append(item.text[8]);
        TextView tvCityState = (TextView)stoplistitem.findViewById(R.id.field3);
        tvCityState.setText(cityState.toString());
      }
      strDistance = item.text[9];
      tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      break;

    case 6:
      {
        // Formats 6 and 7 use the same layout as 4 but leave field5 untouched. Format 7 adds entry
        // 9 to the driver text and takes its distance from entry 10 instead of 9.
        TextView tvCityETA = (TextView)stoplistitem.findViewById(R.id.field3);
        TextView tvRODate = (TextView)stoplistitem.findViewById(R.id.field4);
        TextView tvRODriver = (TextView)stoplistitem.findViewById(R.id.field6);

        ssRef = new SpannableString(item.text[0]);
        ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
        tvStopRef.setText(ssRef);
        tvCommodityName.setText(item.text[1]);
        sstiming = new SpannableString(item.text[2]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvStopCityETA.setText(sstiming);
        sstiming = new SpannableString(item.text[3]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvCityETA.setText(sstiming);
        tvRODate.setText(item.text[4]);
        {
          int iTextLen = computeLength(item.text, 5, 8);
          StringBuffer sbRoDriver = new StringBuffer(iTextLen).
            append(item.text[5]).append(item.text[6]).
            append(item.text[7]).append(item.text[8]);
          tvRODriver.setText(sbRoDriver.toString());
        }
        strDistance = item.text[9];
        tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      }
      break;

    case 7:
      {
        TextView tvCityETA = (TextView)stoplistitem.findViewById(R.id.field3);
        TextView tvRODate = (TextView)stoplistitem.findViewById(R.id.field4);
        TextView tvRODriver = (TextView)stoplistitem.findViewById(R.id.field6);

        ssRef = new SpannableString(item.text[0]);
        ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
        tvStopRef.setText(ssRef);
        tvCommodityName.setText(item.text[1]);
        sstiming = new SpannableString(item.text[2]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvStopCityETA.setText(sstiming);
        sstiming = new SpannableString(item.text[3]);
        sstiming.setSpan(new ForegroundColorSpan(iColorJobTime), 0, sstiming.length(), 0);
        tvCityETA.setText(sstiming);
        tvRODate.setText(item.text[4]);
        {
          int iTextLen = computeLength(item.text, 5, 9);
          StringBuffer sbRoDriver = new StringBuffer(iTextLen).
            append(item.text[5]).append(item.text[6]).
            append(item.text[7]).append(item.text[8]).
            append(item.text[9]);
          tvRODriver.setText(sbRoDriver.toString());
        }
        strDistance = item.text[10];
        tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      }
      break;

    // Format 8 sets the ETA text without a time color.
    case 8:
      ssRef = new SpannableString(item.text[0]);
      ssRef.setSpan(new ForegroundColorSpan(iColorJobRef), 0, ssRef.length(), 0);
      tvStopRef.setText(ssRef);
      tvCommodityName.setText(item.text[1]);
      tvStopCityETA.setText(item.text[2]);
      {
        int iTextLen = computeLength(item.text, 3, 7);
        StringBuffer cityState = new StringBuffer(iTextLen).
          append(item.text[3]).
          append(item.text[4]).append(item.text[5]).
          append(item.text[6]).append(item.text[7]);
        TextView tvCityState = (TextView)stoplistitem.findViewById(R.id.field3);
        tvCityState.setText(cityState.toString());
      }
      strDistance = item.text[8];
      tvDistance = (TextView)stoplistitem.findViewById(R.id.fieldDistance);
      break;

    // Unlisted formats keep the inflated layout's default text; the checkbox and background
    // handling still apply.
    default:
      break;
    }

    // The distance is shown only when a target field was chosen and the text is non-empty, and the
    // field is made visible only in this branch.
    if (tvDistance != null && !EcUtil.isNullEmpty(strDistance))
    {
      if (iFormat == StopListHandlerBase.FORMAT_ON_DEMAND.intValue())
      {
        // For on-demand rows the distance is appended after the pickup or delivery text set above,
        // and only the appended part becomes italic gray. For example, "Main St" plus "12km" puts
        // both spans over characters 7 to 11.
        SpannableString ssDistance = new SpannableString(tvDistance.getText() + strDistance);
        int nCurrLength = tvDistance.getText().length();
        CharacterStyle spanStyle = new StyleSpan(Typeface.ITALIC);
        ssDistance.setSpan(spanStyle, nCurrLength, ssDistance.length(), 0);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.GRAY);
        ssDistance.setSpan(colorSpan, nCurrLength, ssDistance.length(), 0);
        tvDistance.setText(ssDistance);
      }
      else
        tvDistance.setText(strDistance);
      tvDistance.setVisibility(View.VISIBLE);
    }
    // Rows with order priority get an opaque background chosen by theme: a pale color when
    // UserPrefTheme is "Light", a dark one otherwise.
    if (EcUtil.isInstanceOf(StopListHandlerBase.StopListItem.type, item) && ((StopListHandlerBase.StopListItem)item).bHasOrderPriority)
    {
      stoplistitem.setBackgroundColor("Light".equals(appData.UserPrefTheme) ? 0xFFEEEEFF : 0xFF550055);
    }
    return stoplistitem;
  }

  /**
   * Sums string lengths over the inclusive range iStart..iEnd, skipping null entries. It returns 0
   * for a null array, a negative start or an end past the last index; for example, lengths 3, null
   * and 5 over 2..4 give 8.
   */
  protected int computeLength(String[] items, int iStart, int iEnd)
  {
    int iLength = 0;
    if (items != null && iStart >= 0 && iEnd < EcUtil.arrayLength(items))
    {
      for (int i = iStart; i <= iEnd; i++)
      {
        if (items[i] != null)
          iLength += items[i].length();
      }
    }
    return iLength;
  }

  /**
   * Copies each item's bChecked onto its stored checkbox, stopping at the shorter of the item
   * count and the slot count.
   */
  public void refreshCheckboxes()
  {
    if (checkboxes != null)
    {
      for (int i = 0; i < getCount() && i < checkboxes.size(); i++)
      {
        EcListItem item = getItem(i);
        CheckBox checkbox = checkboxes.get(i);
        if (item != null && checkbox != null)
          checkbox.setChecked(item.bChecked);
      }
    }
  }

  /**
   * Updates any stored checkboxes, then every item's flag, so the flags change even when the
   * adapter has no checkboxes.
   */
  public void setAllChecked(boolean bChecked)
  {
    if (checkboxes != null)
    {
      for (int i = 0; i < checkboxes.size(); i++)
      {
        CheckBox checkbox = checkboxes.get(i);
        if (checkbox != null)
          checkbox.setChecked(bChecked);
      }
    }
    for (int i = 0; i < getCount(); i++)
    {
      EcListItem item = getItem(i);
      item.bChecked = bChecked;
    }
  }

  /**
   * Stops at the first checked item; an empty adapter returns false.
   */
  public boolean areAnyChecked()
  {
    boolean bAnyChecked = false;
    for (int i = 0; !bAnyChecked && i < getCount(); i++)
    {
      EcListItem item = getItem(i);
      bAnyChecked = item.bChecked;
    }
    return bAnyChecked;
  }

  /**
   * Returns the new item's index, or -1 without adding anything when o is not an EcListItem.
   */
  @Override public int append(Object o)
  {
    if (o instanceof EcListItem)
    {
      add((EcListItem)o);
      return (getCount() - 1);
    }
    return -1;
  }

  /**
   * Swaps the arguments into ArrayAdapter.insert(item, index). A non-EcListItem argument throws
   * ClassCastException.
   */
  @Override public void insert(int iIndex, Object o)
  {
    insert((EcListItem)o, iIndex);
  }

  /**
   * Replacement is a remove followed by an insert at iIndex. remove drops the first equal item,
   * which for duplicate items can be an earlier position than iIndex.
   */
  @Override public void set(int iIndex, Object o)
  {
    EcListItem item = getItem(iIndex);
    if (item != null)
      remove(item);
    insert(iIndex, o);
  }

  @Override public Object getObject(int iIndex)
  {
    return getItem(iIndex);
  }

  @Override public int size()
  {
    return getCount();
  }
}
