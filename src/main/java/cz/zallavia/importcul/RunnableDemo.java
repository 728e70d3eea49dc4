/*
 * Runs one import worker on its own thread. It creates a numbered folder under the run folder,
 * feeds its share of the uuid list to CMISConnection.execute, and opens a new folder every 990
 * items. It reads data and culImportHomeFolder, which main sets before calling start.
 */
package cz.zallavia.importcul;

import org.apache.chemistry.opencmis.client.api.Folder;

/**
 * Worker that imports every plus-th line of CMISConnection.data, starting at index count, into
 * numbered folders under culImportHomeFolder.
 */
class RunnableDemo implements Runnable {
   private Thread t;
   private String threadName;
   /**
    * Index of the next line to import; starts at the worker's offset and advances by plus.
    */
   int count;
   int plus;
   /**
    * Suffix number of the current folder; for a worker named T3 the folders are T3000, T3001 and
    * so on.
    */
   int separeFolderCount=0;
   /**
    * Items placed in the current folder, counted whether execute succeeded or not.
    */
   int separeFolderFiles=0;
   Folder separeFolderThread;
   
   RunnableDemo( String name, int count, int plus) {
       threadName = name;
       this.count = count;
       this.plus = plus;
       
       System.out.println("Creating: " +  threadName );
   }
   
   @Override
   public void run() {
      System.out.println("Running: " +  threadName );
      
      separeFolderThread = CMISConnection.createFolder(CMISConnection.culImportHomeFolder, threadName + CMISConnection.getSepareFolderName(separeFolderCount));
      try {
         // The loop exits only when data.get throws IndexOutOfBoundsException past the last index;
         // an empty list skips it entirely.
         while(CMISConnection.data.size() >=1) {	//Loop until the index runs past the data
    		String line = CMISConnection.data.get(count);
    		
    		CMISConnection.execute(line, separeFolderThread);
    		count = count + plus;
    		
    		++separeFolderFiles;
            
    		Thread.sleep(1);
            // After 990 items a new folder with the next number is created, e.g. once T1000 is
            // full, T1001 follows.
            if(separeFolderFiles >= 990) {
            	++separeFolderCount;
            	separeFolderThread = CMISConnection.createFolder(CMISConnection.culImportHomeFolder, threadName + CMISConnection.getSepareFolderName(separeFolderCount));
            	separeFolderFiles = 0;
            }
         }
      }catch (InterruptedException e) {
         System.out.println("Thread " +  threadName + " interrupted");
      } catch (IndexOutOfBoundsException e) {
    	  //end of data
      }
      System.out.println("Thread: " + threadName + " existing");
   }
   
   public void start () {
      System.out.println("Starting: " +  threadName );
      // The guard keeps a second start call from launching another thread.
      if (t == null) {
         t = new Thread (this, threadName);
         t.start ();
      }
   }
}
