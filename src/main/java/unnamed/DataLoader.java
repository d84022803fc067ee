/*
 * Runnable that downloads ad offerings and their media, over a socket or over HTTP depending on
 * AdManager.connectionMode, and hands each result to AdManager.adClient for parsing and saving.
 * run picks one of three request plans from AdManager.requestType and the fresh-start flags, then
 * fetches each offering text. When parseOffering accepts a text, run saves it under record type 6,
 * 7, 8 or 9 and calls processRowQueue to fetch that offering's per-row images, banners and audio.
 * A rejected offering is saved as an empty string instead. On success and on any Exception alike,
 * run ends by setting AdManager.dataReady, clearing AdClient.loaderStarted and calling
 * AdManager.showMenu(1).
 */
package unnamed;

import java.util.Vector;

import ads.AdManager;

public final class DataLoader implements Runnable {
   public static int tokenStart;
   public static int tokenEnd;
   /**
    * Last image bytes fetched for a type 1 row; it is not reset between rows, but it is only read
    * in the same row that just assigned it.
    */
   private byte[] imageBytes = null;
   private byte[] bannerBytes = null;
   /**
    * Decoded offering responses, one field per request slot, overwritten on every run.
    */
   private String gameOverOfferingText;
   private String firstOfferingText;
   private String lastOfferingText;
   private String startOfferingText;
   private String newFirstOfferingText;
   private String newGameOverOfferingText;
   /**
    * Offering metadata. Index 0 is sent as the ca id in media and follow-up requests, and index 6
    * holds the row count as a decimal string read by processRowQueue.
    */
   public static String[] offeringInfo = new String[8];
   /**
    * Image names fetched one request each with the in parameter, only in the start-offering plan.
    */
   public static String[] imageNames;
   /**
    * One Vector per offering row. Element 0 of each is itself a Vector whose item 0 is the row
    * type as a decimal string, item 2 an image id and item 3 an audio id, with "-1" meaning none.
    */
   public static Vector[] offeringItems;
   public static String[] menuItems;
   /**
    * Image or banner bytes first, then audio, holding only the parts that arrived, so index 0 may
    * be audio when the image is missing.
    */
   private Vector mediaParts;
   /**
    * Reset to null at the start of each row so audio from an earlier row is never saved again.
    */
   private byte[] audioBytes = null;

   public final void run() {
      try {
         String[] params;
         byte[] response;
         // Plan 1a, taken when freshStart is set or hasStartOffering is not: fetch only the -1 and
         // 0 offerings, using AdClient.offeringInfo[0] as the ca id.
         if(AdManager.requestType == 1 && (AdManager.freshStart || !AdManager.hasStartOffering)) {
            params = buildRequestParams(AdClient.offeringInfo[0], "-1");
            // Mode 1 sends through the client's socket under socketBasePath; any other mode uses
            // the static HTTP request under httpBaseUrl. Every request in this class repeats this
            // choice.
            if(AdManager.connectionMode == 1) {
               response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
            } else {
               response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
            }

            // Start from empty so that a null response is parsed and saved as an empty text.
            this.gameOverOfferingText = "";
            if(response != null) {
               // Any Exception from here on, such as one from decoding, skips all remaining
               // requests and jumps to the catch below.
               this.gameOverOfferingText = new String(response, "UTF-8");
            }

            // Record types pair with row-queue types: 8 with 2 for the -1 offering, 7 with 1 for
            // offering 0, 6 with 0 for the start offering and 9 with 3 for the last one. Given
            // this branch's condition, the first saveRecord argument is true unless those flags
            // change meanwhile.
            if(AdManager.adClient.parseOffering(this.gameOverOfferingText, false, true)) {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.gameOverOfferingText, 8);
               this.processRowQueue(2, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
            } else {
               // A rejected offering is saved as an empty text under the same record type, and its
               // rows are not fetched.
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 8);
            }

            params = buildRequestParams(AdClient.offeringInfo[0], "0");
            if(AdManager.connectionMode == 1) {
               response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
            } else {
               response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
            }

            this.firstOfferingText = "";
            if(response != null) {
               this.firstOfferingText = new String(response, "UTF-8");
            }

            if(AdManager.adClient.parseOffering(this.firstOfferingText, false, true)) {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.firstOfferingText, 7);
               this.processRowQueue(1, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
            } else {
               AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 7);
            }
         } else {
            String[] requestParams;
            // Plan 1b, taken when this is not a fresh start and a start offering exists, so the
            // first saveRecord argument here reduces to !useNextSet. The start offering is fetched
            // with ca and oi both "0", then its images, then the -1 and 0 offerings again.
            if(AdManager.requestType == 1) {
               params = buildRequestParams("0", "0");
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
               }

               this.startOfferingText = "";
               if(response != null) {
                  this.startOfferingText = new String(response, "UTF-8");
               }

               // Only the start offering is parsed with the first flag true.
               if(AdManager.adClient.parseOffering(this.startOfferingText, true, true)) {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.startOfferingText, 6);
                  this.processRowQueue(0, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
               } else {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 6);
               }

               // Responses are inserted at their own index, null ones included, so image i lines
               // up with imageNames[i].
               Vector images = new Vector();
               for(int index = 0; index < imageNames.length; ++index) {
                  requestParams = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0], "in", imageNames[index], "w", AdManager.screenWidth, "h", AdManager.screenHeight};
                  if(AdManager.connectionMode == 1) {
                     response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, requestParams, false), "");
                  } else {
                     response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, requestParams, false), "");
                  }

                  images.insertElementAt(response, index);
               }

               // With no image names nothing is saved. The flag !useNextSet || freshStart equals
               // !useNextSet in this branch, because freshStart is false here.
               if(imageNames.length != 0) {
                  AdManager.adClient.saveImageRecords(images, !AdManager.useNextSet || AdManager.freshStart);
               }

               // These follow-up requests use DataLoader.offeringInfo[0] as the ca id, not
               // AdClient's.
               params = buildRequestParams(offeringInfo[0], "-1");
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, params, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, params, false), "");
               }

               this.newGameOverOfferingText = "";
               if(response != null) {
                  this.newGameOverOfferingText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseOffering(this.newGameOverOfferingText, false, true)) {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.newGameOverOfferingText, 8);
                  this.processRowQueue(2, !AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering);
               } else {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, "", 8);
               }

               requestParams = buildRequestParams(offeringInfo[0], "0");
               if(AdManager.connectionMode == 1) {
                  response = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.getOfferingPage, requestParams, false), "");
               } else {
                  response = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.getOfferingPage, requestParams, false), "");
               }

               this.newFirstOfferingText = "";
               if(response != null) {
                  this.newFirstOfferingText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseOffering(this.newFirstOfferingText, false, true)) {
                  AdManager.adClient.saveRecord(!AdManager.useNextSet || AdManager.freshStart || !AdManager.hasStartOffering, this.newFirstOfferingText, 7);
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

               this.lastOfferingText = "";
               if(response != null) {
                  this.lastOfferingText = new String(response, "UTF-8");
               }

               if(AdManager.adClient.parseOffering(this.lastOfferingText, false, true)) {
                  AdManager.adClient.saveRecord(AdManager.useNextSet, this.lastOfferingText, 9);
                  this.processRowQueue(3, AdManager.useNextSet);
               } else {
                  AdManager.adClient.saveRecord(AdManager.useNextSet, "", 9);
               }
            }
         }

         // Reached only when no Exception escaped. requestType values other than 1 and 3 make no
         // request and arrive here directly.
         AdManager.dataReady = true;
         // Counts successful type 1 loads up to 2, persisting through saveSdkStatus only on the
         // loads that advance the count.
         if(AdManager.requestType == 1 && AdManager.cycleCount < 2) {
            AdManager.cycleCount++;
            AdClient.saveSdkStatus();
         }

         AdClient.loaderStarted = false;
         AdManager.showMenu(1);
      } catch (Exception e) {
         // On failure the same flags and menu call run as on success, but the cycle counter is not
         // advanced.
         AdManager.dataReady = true;
         AdClient.loaderStarted = false;
         AdManager.showMenu(1);
         return;
      }
   }

   /**
    * Drops the four static offering tables. Until something refills them, run's image loop, its
    * follow-up requests or processRowQueue throw a NullPointerException that ends in run's catch.
    */
   public static void clearCache() {
      offeringInfo = null;
      menuItems = null;
      imageNames = null;
      offeringItems = null;
   }

   /**
    * Walks the first offeringInfo[6] rows of offeringItems, fetches the media of each type 1 or
    * type 2 row, and saves it under recordType in the set chosen by nextSet; other row types are
    * skipped. The third saveVectorRecord argument is true only for row 0, and only when that row
    * produced media. A non-numeric count or type throws NumberFormatException, which ends the
    * whole load in run's catch.
    */
   private void processRowQueue(int recordType, boolean nextSet) {
      int rowCount = Integer.parseInt(offeringInfo[6]);

      for(int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
         this.audioBytes = null;
         Vector row;
         switch(Integer.valueOf((String)(row = (Vector)offeringItems[rowIndex].elementAt(0)).elementAt(0)).intValue()) {
         case 1:
            // A type 1 row whose image id is "-1" is skipped entirely, even when it names audio.
            if(!row.elementAt(2).equals("-1")) {
               String[] imageParams = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0], "ii", (String)row.elementAt(2), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
               if(AdManager.connectionMode == 1) {
                  this.imageBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, imageParams, false), "");
               } else {
                  this.imageBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, imageParams, false), "");
               }

               // Audio is optional; "-1" leaves audioBytes null from the reset above.
               if(!row.elementAt(3).equals("-1")) {
                  String[] audioParams = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0], "ai", (String)row.elementAt(3), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
                  if(AdManager.connectionMode == 1) {
                     this.audioBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, audioParams, false), "");
                  } else {
                     this.audioBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, audioParams, false), "");
                  }
               }

               if(this.imageBytes != null || this.audioBytes != null) {
                  this.mediaParts = new Vector();
                  if(this.imageBytes != null) {
                     this.mediaParts.addElement(this.imageBytes);
                  }

                  if(this.audioBytes != null) {
                     this.mediaParts.addElement(this.audioBytes);
                  }

                  if(rowIndex == 0) {
                     AdManager.adClient.saveVectorRecord(nextSet, recordType, true, this.mediaParts);
                  } else {
                     AdManager.adClient.saveVectorRecord(nextSet, recordType, false, this.mediaParts);
                  }
               }
            }
            break;
         case 2:
            // Unlike type 1, a banner row always requests its image, even when the id is "-1".
            String[] bannerParams = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0], "ii", (String)row.elementAt(2), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
            if(AdManager.connectionMode == 1) {
               this.bannerBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, bannerParams, false), "");
            } else {
               this.bannerBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, bannerParams, false), "");
            }

            if(!row.elementAt(3).equals("-1")) {
               String[] audioParams = new String[]{"cn", AdManager.clientName, "ca", offeringInfo[0], "ai", (String)row.elementAt(3), "w", AdManager.screenWidth, "h", AdManager.screenHeight};
               if(AdManager.connectionMode == 1) {
                  this.audioBytes = AdManager.adClient.sendSocketRequest(AdManager.buildUrl(AdClient.socketBasePath + AdManager.mediaPage, audioParams, false), "");
               } else {
                  this.audioBytes = AdClient.httpRequest(AdManager.buildUrl(AdClient.httpBaseUrl + AdManager.mediaPage, audioParams, false), "");
               }
            }

            if(this.bannerBytes != null || this.audioBytes != null) {
               this.mediaParts = new Vector();
               if(this.bannerBytes != null) {
                  this.mediaParts.addElement(this.bannerBytes);
               }

               if(this.audioBytes != null) {
                  this.mediaParts.addElement(this.audioBytes);
               }

               if(rowIndex == 0) {
                  AdManager.adClient.saveVectorRecord(nextSet, recordType, true, this.mediaParts);
               } else {
                  AdManager.adClient.saveVectorRecord(nextSet, recordType, false, this.mediaParts);
               }
            }
         }
      }

   }

   /**
    * Builds alternating key and value strings for an offering request: eight pairs in all (cn, s,
    * ca, oi, v, w, h and ci), with userId as ca and offerId as oi. Media requests build their own
    * shorter list without s, v or ci.
    */
   private static String[] buildRequestParams(String userId, String offerId) {
      return new String[]{"cn", AdManager.clientName, "s", AdClient.header[0], "ca", userId, "oi", offerId, "v", "1896", "w", AdManager.screenWidth, "h", AdManager.screenHeight, "ci", AdManager.clientId};
   }
}
