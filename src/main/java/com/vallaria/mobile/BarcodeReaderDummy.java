/*
 * IBarcodeReader that does nothing: listener calls are ignored, enable and isEnabled report false
 * while disable and isAttached report true, and scan returns an empty string. Callers therefore
 * see an attached reader that never turns on.
 */
package com.vallaria.mobile;

public class BarcodeReaderDummy implements IBarcodeReader {

  public BarcodeReaderDummy() {
    // empty
  }
  
  @Override
  public void addBarcodeListener(IBarcodeListener obj) {
    // empty
  }

  @Override
  public boolean disable() throws Exception {
    return true;
  }

  @Override
  public boolean enable() throws Exception {
    return false;
  }

  @Override
  public boolean isAttached() throws Exception {
    return true;
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public void notifyBarcodeListeners(String barcode) {
    // empty
  }

  @Override
  public void removeBarcodeListener(IBarcodeListener obj) {
    // empty
  }

  @Override
  public String scan() throws Exception {
    return "";
  }

}
