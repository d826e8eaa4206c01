package com.vallaria.mobile;

import com.vallaria.mobile.data.ApplicationData;

/** This state saves any persistent data and then exits the application. */
public class ShutdownState extends AbstractState {
  public ShutdownState() {}


  public void enterState(Object stateInput) {
    super.enterState(stateInput);
    ApplicationData data = app.getData();
    // Data is saved before any service is stopped or the app exits.
    data.saveData();

    // Stop any GPS, Message thread, and Autosend timer if not logged in:
    if (EcUtil.isNullEmpty(data.UserGUID)) {
      if (data.gps != null) {
        data.gps.stop();
        data.gps = null;
      }

      if (data.messageHandler != null) {
        data.messageHandler.stop();
        data.messageHandler.zapAllMessages();
        data.messageHandler = null;
      }

      if (data.autoSendEventTimer != null) {
        data.autoSendEventTimer.cancel();
        data.autoSendEventTimer = null;
      }
    }

    app.getDevice().deinitDevice();
    app.exit();
  }
}
