/*
 * Keeps Class objects for platform, library and application types as static constants, so other
 * code can name a type through one shared field. StateMachine does this with IState_t when it
 * checks that a state class implements IState.
 */
package com.vallaria.mobile;

import com.vallaria.mobile.ui.ICanReadBarcodeWithCamera;
import com.vallaria.mobile.ui.IChoiceBox;
import com.vallaria.mobile.ui.IDatePicker;
import com.vallaria.mobile.ui.IFocusable;
import com.vallaria.mobile.ui.ILabel;
import com.vallaria.mobile.ui.ISignaturePad;
import com.vallaria.mobile.ui.ITextField;
import com.vallaria.mobile.ui.ITimePicker;
import com.vallaria.mobile.ui.IVisibility;

import java.net.URI;
import java.util.Date;
import java.util.Vector;

/** Class for storing class types. */

public class Types {

  public static final Class Boolean_t = Boolean.class;
  /**
   * This is com.vallaria.mobile.data.Comparable, not java.lang.Comparable.
   */
  public static final Class Comparable_t = com.vallaria.mobile.data.Comparable.class;
  /**
   * Date_t is java.util.Date, as imported above.
   */
  public static final Class Date_t = Date.class;
  public static final Class Double_t = Double.class;
  public static final Class ICanReadBarcodeWithCamera_t = ICanReadBarcodeWithCamera.class;
  public static final Class IChoiceBox_t = IChoiceBox.class;
  public static final Class IDatePicker_t = IDatePicker.class;
  public static final Class IFile_t = IFile.class;
  public static final Class IFocusable_t = IFocusable.class;
  public static final Class Integer_t = Integer.class;
  /**
   * Array types are separate classes: a String[] is assignable to Object[], but an int[] is not,
   * so intArray_t and ObjectArray_t match different values.
   */
  public static final Class intArray_t = int[].class;
  public static final Class ILabel_t = ILabel.class;
  public static final Class IRegularExpression_t = IRegularExpression.class;
  public static final Class ISignaturePad_t = ISignaturePad.class;
  public static final Class IState_t = IState.class;
  public static final Class ITextField_t = ITextField.class;
  public static final Class IVisibility_t = IVisibility.class;
  public static final Class ObjectArray_t = Object[].class;
  public static final Class String_t = String.class;
  public static final Class StringArray_t = String[].class;
  public static final Class StringBuffer_t = StringBuffer.class;
  public static final Class ITimePicker_t = ITimePicker.class;
  public static final Class URI_t = URI.class;
  public static final Class Vector_t = Vector.class;
}
