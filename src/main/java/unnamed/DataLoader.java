package unnamed;

import java.util.Vector;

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
         if(Game.gameMain.syncMode == 1 && (Game.gameMain.forceSync || !Game.gameMain.offlineOnly)) {
            params = buildRequestParams(AdClient.stateValues[0], "-1");
            if(Game.gameMain.protocol == 1) {
               response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.dataPath, params, false), "");
            } else {
               response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.dataPath, params, false), "");
            }

            this.statusText = "";
            if(response != null) {
               this.statusText = new String(response, "UTF-8");
            }

            if(Game.gameMain.adClient.parseConfig(this.statusText, false, true)) {
               Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, this.statusText, 8);
               this.processRowQueue(2, !Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly);
            } else {
               Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, "", 8);
            }

            params = buildRequestParams(AdClient.stateValues[0], "0");
            if(Game.gameMain.protocol == 1) {
               response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.dataPath, params, false), "");
            } else {
               response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.dataPath, params, false), "");
            }

            this.rankText = "";
            if(response != null) {
               this.rankText = new String(response, "UTF-8");
            }

            if(Game.gameMain.adClient.parseConfig(this.rankText, false, true)) {
               Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, this.rankText, 7);
               this.processRowQueue(1, !Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly);
            } else {
               Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, "", 7);
            }
         } else {
            String[] requestParams;
            if(Game.gameMain.syncMode == 1) {
               params = buildRequestParams("0", "0");
               if(Game.gameMain.protocol == 1) {
                  response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.dataPath, params, false), "");
               } else {
                  response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.dataPath, params, false), "");
               }

               this.listText = "";
               if(response != null) {
                  this.listText = new String(response, "UTF-8");
               }

               if(Game.gameMain.adClient.parseConfig(this.listText, true, true)) {
                  Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, this.listText, 6);
                  this.processRowQueue(0, !Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly);
               } else {
                  Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, "", 6);
               }

               Vector images = new Vector();
               for(int index = 0; index < itemNames.length; ++index) {
                  requestParams = new String[]{"cn", Game.gameMain.appId, "ca", userIds[0], "in", itemNames[index], "w", Game.gameMain.imageWidth, "h", Game.gameMain.imageHeight};
                  if(Game.gameMain.protocol == 1) {
                     response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.imagePath, requestParams, false), "");
                  } else {
                     response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.imagePath, requestParams, false), "");
                  }

                  images.insertElementAt(response, index);
               }

               if(itemNames.length != 0) {
                  Game.gameMain.adClient.saveImageRecords(images, !Game.gameMain.online || Game.gameMain.forceSync);
               }

               params = buildRequestParams(userIds[0], "-1");
               if(Game.gameMain.protocol == 1) {
                  response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.dataPath, params, false), "");
               } else {
                  response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.dataPath, params, false), "");
               }

               this.extraText = "";
               if(response != null) {
                  this.extraText = new String(response, "UTF-8");
               }

               if(Game.gameMain.adClient.parseConfig(this.extraText, false, true)) {
                  Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, this.extraText, 8);
                  this.processRowQueue(2, !Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly);
               } else {
                  Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, "", 8);
               }

               requestParams = buildRequestParams(userIds[0], "0");
               if(Game.gameMain.protocol == 1) {
                  response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.dataPath, requestParams, false), "");
               } else {
                  response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.dataPath, requestParams, false), "");
               }

               this.summaryText = "";
               if(response != null) {
                  this.summaryText = new String(response, "UTF-8");
               }

               if(Game.gameMain.adClient.parseConfig(this.summaryText, false, true)) {
                  Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, this.summaryText, 7);
                  this.processRowQueue(1, !Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly);
               } else {
                  Game.gameMain.adClient.saveRecord(!Game.gameMain.online || Game.gameMain.forceSync || !Game.gameMain.offlineOnly, "", 7);
               }
            } else if(Game.gameMain.syncMode == 3) {
               params = buildRequestParams(AdClient.stateValues[0], AdClient.stateValues[1]);
               if(Game.gameMain.protocol == 1) {
                  response = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.dataPath, params, false), "");
               } else {
                  response = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.dataPath, params, false), "");
               }

               this.bestText = "";
               if(response != null) {
                  this.bestText = new String(response, "UTF-8");
               }

               if(Game.gameMain.adClient.parseConfig(this.bestText, false, true)) {
                  Game.gameMain.adClient.saveRecord(Game.gameMain.online, this.bestText, 9);
                  this.processRowQueue(3, Game.gameMain.online);
               } else {
                  Game.gameMain.adClient.saveRecord(Game.gameMain.online, "", 9);
               }
            }
         }

         Game.gameMain.dataReady = true;
         if(Game.gameMain.syncMode == 1 && Game.gameMain.attempts < 2) {
            Game.gameMain.attempts++;
            AdClient.saveSdkStatus();
         }

         AdClient.workerStarted = false;
         Game.gameMain.showMenu(1);
      } catch (Exception e) {
         Game.gameMain.dataReady = true;
         AdClient.workerStarted = false;
         Game.gameMain.showMenu(1);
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
         Vector row;
         switch(Integer.valueOf((String)(row = (Vector)rowTables[rowIndex].elementAt(0)).elementAt(0)).intValue()) {
         case 1:
            if(!row.elementAt(2).equals("-1")) {
               String[] iconParams = new String[]{"cn", Game.gameMain.appId, "ca", userIds[0], "ii", (String)row.elementAt(2), "w", Game.gameMain.imageWidth, "h", Game.gameMain.imageHeight};
               if(Game.gameMain.protocol == 1) {
                  this.iconBytes = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.imagePath, iconParams, false), "");
               } else {
                  this.iconBytes = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.imagePath, iconParams, false), "");
               }

               if(!row.elementAt(3).equals("-1")) {
                  String[] alphaParams = new String[]{"cn", Game.gameMain.appId, "ca", userIds[0], "ai", (String)row.elementAt(3), "w", Game.gameMain.imageWidth, "h", Game.gameMain.imageHeight};
                  if(Game.gameMain.protocol == 1) {
                     this.alphaBytes = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.imagePath, alphaParams, false), "");
                  } else {
                     this.alphaBytes = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.imagePath, alphaParams, false), "");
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
                     Game.gameMain.adClient.saveVectorRecord(saveFlag, recordType, true, this.pendingRows);
                  } else {
                     Game.gameMain.adClient.saveVectorRecord(saveFlag, recordType, false, this.pendingRows);
                  }
               }
            }
            break;
         case 2:
            String[] imageParams = new String[]{"cn", Game.gameMain.appId, "ca", userIds[0], "ii", (String)row.elementAt(2), "w", Game.gameMain.imageWidth, "h", Game.gameMain.imageHeight};
            if(Game.gameMain.protocol == 1) {
               this.imageBytes = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.imagePath, imageParams, false), "");
            } else {
               this.imageBytes = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.imagePath, imageParams, false), "");
            }

            if(!row.elementAt(3).equals("-1")) {
               String[] alphaParams = new String[]{"cn", Game.gameMain.appId, "ca", userIds[0], "ai", (String)row.elementAt(3), "w", Game.gameMain.imageWidth, "h", Game.gameMain.imageHeight};
               if(Game.gameMain.protocol == 1) {
                  this.alphaBytes = Game.gameMain.adClient.sendSocketRequest(Game.gameMain.buildUrl(AdClient.basePath + Game.gameMain.imagePath, alphaParams, false), "");
               } else {
                  this.alphaBytes = AdClient.httpRequest(Game.gameMain.buildUrl(AdClient.serverPrefix + Game.gameMain.imagePath, alphaParams, false), "");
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
                  Game.gameMain.adClient.saveVectorRecord(saveFlag, recordType, true, this.pendingRows);
               } else {
                  Game.gameMain.adClient.saveVectorRecord(saveFlag, recordType, false, this.pendingRows);
               }
            }
         }
      }

   }

   private static String[] buildRequestParams(String userId, String offerId) {
      return new String[]{"cn", Game.gameMain.appId, "s", AdClient.configValues[0], "ca", userId, "oi", offerId, "v", "1896", "w", Game.gameMain.imageWidth, "h", Game.gameMain.imageHeight, "ci", Game.gameMain.clientInfo};
   }
}
