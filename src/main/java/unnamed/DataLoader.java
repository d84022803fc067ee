package unnamed;

import java.util.Vector;

import ads.AdManager;

public final class DataLoader implements Runnable {
   public static int loadStatus;
   public static int loadProgress;
   private byte[] iconBytes = null;
   private byte[] imageBytes = null;
   private String statusText;
   private String rankText;
   private String bestText;
   private String listText;
   private String summaryText;
   private String extraText;
   public static String[] userIds = new String[8];
   public static String[] itemNames;
   public static Vector[] rowTables;
   public static String[] sessionKeys;
   private Vector pendingRows;
   private byte[] alphaBytes = null;

   public final void run() {
      try {
         String[] params;
         byte[] response;
         if(AdManager.requestType == 1 && (AdManager.freshStart || !AdManager.hasStartOffering)) {
            params = buildRequestParams(AdClient.offeringInfo[0], "-1");
            if(AdManager.connectionMode == 1) {
               response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
            } else {
               response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
            }

            this.statusText = "";
            if(response != null) {
               this.statusText = new String(response, "UTF-8");
            }

            if(AdManager.adClient.parseConfig(this.statusText, false, true)) {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.statusText, 8);
               this.processRowQueue(2, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
            } else {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 8);
            }

            params = buildRequestParams(AdClient.offeringInfo[0], "0");
            if(AdManager.connectionMode == 1) {
               response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
            } else {
               response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
            }

            this.rankText = "";
            if(response != null) {
               this.rankText = new String(response, "UTF-8");
            }

            if(AdManager.adClient.parseConfig(this.rankText, false, true)) {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.rankText, 7);
               this.processRowQueue(1, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
            } else {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 7);
            }
         } else {
            String[] requestParams;
            if(AdManager.requestType == 1) {
               params = buildRequestParams("0", "0");
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
               }

               this.listText = "";
               if(response != null) {
                  this.listText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseConfig(this.listText, true, true)) {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.listText, 6);
                  this.processRowQueue(0, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
               } else {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 6);
               }

               Vector images = new Vector();
               for(int index = 0; index < itemNames.length; ++index) {
                  requestParams = new String[]{"cn", AdManager.clientName, "ca", userIds[0], "in", itemNames[index], "w", AdManager.screenWidth, "h", AdManager.screenHeight};
                  if(AdManager.connectionMode == 1) {
                     response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, requestParams, false), "");
                  } else {
                     response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, requestParams, false), "");
                  }

                  images.insertElementAt(response, index);
               }

               if(itemNames.length != 0) {
                  AdManager.adClient.saveImageRecords(images, !AdManager.useNextSet || AdManager.freshStart);
               }

               params = buildRequestParams(userIds[0], "-1");
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
               }

               this.extraText = "";
               if(response != null) {
                  this.extraText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseConfig(this.extraText, false, true)) {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.extraText, 8);
                  this.processRowQueue(2, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
               } else {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 8);
               }

               requestParams = buildRequestParams(userIds[0], "0");
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, requestParams, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, requestParams, false), "");
               }

               this.summaryText = "";
               if(response != null) {
                  this.summaryText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseConfig(this.summaryText, false, true)) {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.summaryText, 7);
                  this.processRowQueue(1, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
               } else {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 7);
               }
            } else if(AdManager.requestType == 3) {
               params = buildRequestParams(AdClient.offeringInfo[0], AdClient.offeringInfo[1]);
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
               }

               this.bestText = "";
               if(response != null) {
                  this.bestText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseConfig(this.bestText, false, true)) {
                  AdManager.adClient.saveRecord(AdManager.useNextSet, this.bestText, 9);
                  this.processRowQueue(3, AdManager.useNextSet);
               } else {
                  AdManager.adClient.saveRecord(AdManager.useNextSet, "", 9);
               }
            }
         }

         AdManager.dataReady = true;
         if(AdManager.requestType == 1 && AdManager.cycleCount < 2) {
            AdManager.cycleCount++;
            AdClient.saveSdkStatus();
         }

         AdClient.loaderStarted = false;
         AdManager.showMenu(1);
      } catch (Exception e) {
         AdManager.dataReady = true;
         AdClient.loaderStarted = false;
         AdManager.showMenu(1);
         return;
      }
   }

   public static void clearCache() {
      userIds = null;
      sessionKeys = null;
      itemNames = null;
      rowTables = null;
   }

   private void processRowQueue(int recordType, boolean saveFlag) {
      int rowCount = Integer.parseInt(userIds[6]);

      for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
         this.alphaBytes = null;
         Vector row;
         switch(Integer.valueOf((String)(row = (Vector)rowTables[rowIndex].elementAt(0)).elementAt(0)).intValue()) {
         case 1:
            if(!row.elementAt(2).equals("-1")) {
               String[] iconParams = new String[]{"cn", AdManager.clientName, "ca", userIds[0], "ii", (String)row.elementAt(2), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
               if(AdManager.connectionMode == 1) {
                  this.iconBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, iconParams, false), "");
               } else {
                  this.iconBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, iconParams, false), "");
               }

               if(!row.elementAt(3).equals("-1")) {
                  String[] alphaParams = new String[]{"cn", AdManager.clientName, "ca", userIds[0], "ai", (String)row.elementAt(3), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
                  if(AdManager.connectionMode == 1) {
                     this.alphaBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, alphaParams, false), "");
                  } else {
                     this.alphaBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, alphaParams, false), "");
                  }
               }

               if(this.iconBytes != null || this.alphaBytes != null) {
                  this.pendingRows = new Vector();
                  if(this.iconBytes != null) {
                     this.pendingRows.addElement(this.iconBytes);
                  }

                  if(this.alphaBytes != null) {
                     this.pendingRows.addElement(this.alphaBytes);
                  }

                  if(rowIndex == 0) {
                     AdManager.adClient.saveVectorRecord(saveFlag, recordType, true, this.pendingRows);
                  } else {
                     AdManager.adClient.saveVectorRecord(saveFlag, recordType, false, this.pendingRows);
                  }
               }
            }
            break;
         case 2:
            String[] imageParams = new String[]{"cn", AdManager.clientName, "ca", userIds[0], "ii", (String)row.elementAt(2), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
            if(AdManager.connectionMode == 1) {
               this.imageBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, imageParams, false), "");
            } else {
               this.imageBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, imageParams, false), "");
            }

            if(!row.elementAt(3).equals("-1")) {
               String[] alphaParams = new String[]{"cn", AdManager.clientName, "ca", userIds[0], "ai", (String)row.elementAt(3), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
               if(AdManager.connectionMode == 1) {
                  this.alphaBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, alphaParams, false), "");
               } else {
                  this.alphaBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, alphaParams, false), "");
               }
            }

            if(this.imageBytes != null || this.alphaBytes != null) {
               this.pendingRows = new Vector();
               if(this.imageBytes != null) {
                  this.pendingRows.addElement(this.imageBytes);
               }

               if(this.alphaBytes != null) {
                  this.pendingRows.addElement(this.alphaBytes);
               }

               if(rowIndex == 0) {
                  AdManager.adClient.saveVectorRecord(saveFlag, recordType, true, this.pendingRows);
               } else {
                  AdManager.adClient.saveVectorRecord(saveFlag, recordType, false, this.pendingRows);
               }
            }
         }
      }

   }

   private static String[] buildRequestParams(String userId, String offerId) {
      return new String[]{"cn", AdManager.clientName, "s", AdClient.header[0], "ca", userId, "oi", offerId, "v", "1896", "w", AdManager.screenWidth, "h", AdManager.screenHeight, "ci", AdManager.clientId};
   }
}
