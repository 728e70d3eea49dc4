/*
 * Copies documents, listed by uuid in an input file, from a source Alfresco repository into a
 * target one over CMIS AtomPub. main opens both sessions and builds the target folder chain
 * CUL-MAIN, CUL-DATA and a per-run import folder. It then reads the uuid list and starts worker
 * threads, each calling execute for its share of lines. execute fetches the original document,
 * creates a copy with the same content, then copies cul and dcm aspects and properties plus
 * provenance fields. The static sessions, folder and list are shared by all workers, so main fills
 * them before any worker starts.
 */
package cz.zallavia.importcul;

import cz.zallavia.importcul.beans.CULCMISServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alfresco.cmis.client.AlfrescoDocument;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;

/**
 * Copies documents listed by uuid from the source repository into a new timestamped folder on the
 * target repository. All state is static and shared by every worker thread. sessionTo,
 * culImportHomeFolder and data must all be set before any worker starts.
 */
public class CMISConnection 
{
	/**
	 * Session on the source repository; execute reads each original document through it, and every
	 * worker thread shares it.
	 */
	static Session sessionFrom;
	/**
	 * Session on the target repository; all folder, document, aspect and property writes go
	 * through it, so it must be open before getCulImportHomeFolder runs.
	 */
	static Session sessionTo;
	/**
	 * Per-run import folder created once in main; each worker creates its numbered subfolders
	 * beneath it.
	 */
	static Folder culImportHomeFolder;
	
	/**
	 * Cleaned uuids, one per input line, filled by main before any worker starts; workers only
	 * read it, each at its own stride of indices.
	 */
	static List<String> data = new ArrayList<String>();
	//alfresco path
	static final String CUL_HOME = "CUL-MAIN";
	/**
	 * Folder created or reused directly under CUL_HOME.
	 */
	static final String CUL_DATA = "CUL-DATA";
	/**
	 * Prefix of the per-run folder name, completed with the current time in milliseconds.
	 */
	static final String CUL_IMPORT_ROOT = "CUL-IMPORT";
	/**
	 * Prepended to a bare id from folder creation so it has the same nodeRef form that a query hit
	 * returns in alfcmis:nodeRef.
	 */
	static final String ALF_ID_PREFIX = "workspace://SpacesStore/";
	
	
	/**
	 * Steps run in a fixed order: target session, source session, target folder chain, input file,
	 * and only then the workers, because workers read culImportHomeFolder and data without waiting
	 * for anything.
	 */
	public static void main (String [] args)
	{
		//call params
		if(args.length<7){
			// Fewer than seven arguments stop the run before any connection is made; an eighth
			// argument, the worker count, is optional.
			throw new RuntimeException("neni zadan presny pocet parametru!\n"
					+ "PARAMS: zdrojUser zrojPasswd zrojUrl cilUser cilPasswd cilUrl cestaKImportDatum");
		}
		
		//server setup
		CULCMISServer serverFrom = new CULCMISServer();
		serverFrom.setPassword(args[1]);
		serverFrom.setUserName(args[0]);
		// Only a base url is expected; the CMIS service path is appended here, while the target
		// gets a different AtomPub path below.
		serverFrom.setUrl(args[2]+"/alfresco/service/cmis");
		serverFrom.setCUL_HOME("");
		
		CULCMISServer serverTo = new CULCMISServer();
	    String filePath = args[6]; // cesta k souboru s daty uuid, jenz se hledaji (Vstup), kazde na novem radku
	    File fileDataToImport = new File(filePath);
	    serverTo.setPassword(args[4]);
	    serverTo.setUserName(args[3]);
		serverTo.setUrl(args[5]+"/alfresco/api/-default-/public/cmis/versions/1.0/atom");
		
		// Stays NaN when no eighth argument is given, since reading args[7] then throws and is
		// ignored; that value falls through to the single-worker branch.
		String threadCount = "NaN";
		try{
			threadCount = args[7];	
		} catch (Exception e){
		}
		
		//repository connection
		Repository repoTo = getRepository(serverTo);
		// Opened before getCulImportHomeFolder, which queries and writes through sessionTo.
		sessionTo = repoTo.createSession();
		
		Repository repository = getRepository(serverFrom);
		sessionFrom = repository.createSession();
		culImportHomeFolder = getCulImportHomeFolder();
		
		System.out.println("INIT");
		
		// A read failure is only printed, so workers still start with whatever lines were read,
		// possibly none.
		try (BufferedReader br = new BufferedReader( new FileReader(fileDataToImport) )){
		    String line;
		    while (( line = br.readLine() ) != null) {
		    	// Double quotes and all whitespace are removed, so a quoted uuid followed by
		    	// spaces becomes the bare uuid; a blank line becomes an empty entry that is still
		    	// added.
		    	line = line.replaceAll("\"", "");
		    	line = line.replaceAll("\\s","");
		    	// Skips a header line reading uuid in any letter case.
		    	if(!line.toLowerCase().equals("uuid")) {
		    		data.add(line);		    		
		    	}
		    }
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		System.out.println("DATA:" + data.size());
		
		
		// Only 2, 4 and 8 start that many workers; any other value, such as 3, runs one worker
		// over all lines. Worker i of n starts at index i and takes every n-th line, so with 4
		// workers T2 handles indices 1, 5, 9 and so on.
		if(threadCount.equals("2")) {
			RunnableDemo R1 = new RunnableDemo( "T1", 0, 2);
			RunnableDemo R2 = new RunnableDemo( "T2", 1, 2);
			R1.start();
			R2.start();
		} else if(threadCount.equals("4")) {
			RunnableDemo R1 = new RunnableDemo( "T1", 0, 4);
			RunnableDemo R2 = new RunnableDemo( "T2", 1, 4);
			RunnableDemo R3 = new RunnableDemo( "T3", 2, 4);
			RunnableDemo R4 = new RunnableDemo( "T4", 3, 4);
			R1.start();
			R2.start();
			R3.start();
			R4.start();
			
		} else if(threadCount.equals("8")) {
			RunnableDemo R1 = new RunnableDemo( "T1", 0, 8);
			RunnableDemo R2 = new RunnableDemo( "T2", 1, 8);
			RunnableDemo R3 = new RunnableDemo( "T3", 2, 8);
			RunnableDemo R4 = new RunnableDemo( "T4", 3, 8);
			RunnableDemo R5 = new RunnableDemo( "T5", 4, 8);
			RunnableDemo R6 = new RunnableDemo( "T6", 5, 8);
			RunnableDemo R7 = new RunnableDemo( "T7", 6, 8);
			RunnableDemo R8 = new RunnableDemo( "T8", 7, 8);
			R1.start();
			R2.start();
			R3.start();
			R4.start();
			R5.start();
			R6.start();
			R7.start();
			R8.start();
			
		} else {
			RunnableDemo R1 = new RunnableDemo( "T1", 0, 1);
			R1.start();
		}
	}
	
	/**
	 * getHomeFolder of CUL
	 * 
	 * @return {@link Folder} CUL-IMPORT_"timestamp" (under CUL-MAIN/CUL-DATA) which imported files go to
	 */
	private static Folder getCulImportHomeFolder() {
		// CUL-MAIN and CUL-DATA are reused when found and created when missing, while the
		// timestamped import folder below them is new on every run.
		Folder rootFolder = sessionTo.getRootFolder();
		ItemIterable<QueryResult> results = sessionTo.query("SELECT cmis:name, alfcmis:nodeRef FROM cmis:folder "
				+ "where (cmis:name = '"+ CUL_HOME +"') AND IN_FOLDER('" + rootFolder.getId() + "')", false);
		System.out.println("ZJISTUJI EXISTENCI: "+CUL_HOME);
		String culHomeId = getIdFromResults(CUL_HOME, results, rootFolder);
		System.out.println("culHomeId: " +culHomeId);
		Folder importHomeFolder = getImportHomeFolder(culHomeId);
		System.out.println("VYTVOREN IMPORT_HOME FOLDER: " + importHomeFolder.getId());
		
		return importHomeFolder;
	}

	/**
	 * search id and if is not exist , create folder and then return id
	 * @param folderName - name of folder (CUL-MAIN, CUL-DATA)
	 * @param results - search result of query for folder
	 * @param parentFolder - folder the new folder is created in
	 * @return nodeRef of the found or created folder
	 */
	private static String getIdFromResults(String folderName, ItemIterable<QueryResult> results,
			Folder parentFolder) {
		// No hit means the folder is missing, so it is created under parentFolder and its bare id
		// is prefixed to match the nodeRef form a hit would return.
		if (results.getTotalNumItems() < 1) 
		{
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
			properties.put(PropertyIds.NAME, folderName);
			String culNewId = parentFolder.createFolder(properties).getId();
			return  ALF_ID_PREFIX + culNewId;
		} 
		
		// With hits, the nodeRef of the first hit carrying an alfcmis:nodeRef column is returned;
		// null comes back only when no hit has that column.
		for (QueryResult hit : results) 
		{
			for (PropertyData<?> property : hit.getProperties()) {
				if(property.getId().equals("alfcmis:nodeRef")) {
					return property.getFirstValue().toString();
				}
			}
		}
		
		return null;
	}

	/**
	 * createCULdata-Base and return queryResult alfcmis:nodeRef
	 * 
	 * @param culHomeId id of the CUL-MAIN folder
	 * @return nodeRef of the CUL-DATA folder
	 */
	private static String createCulData(String culHomeId) {
		// culHomeId is a nodeRef from getIdFromResults; it is resolved back to the folder to get
		// the CMIS id used in IN_FOLDER.
		Folder culHomeFolder = (Folder) sessionTo.getObject(culHomeId);
		
		ItemIterable<QueryResult> results = sessionTo.query("SELECT cmis:name, alfcmis:nodeRef FROM cmis:folder "
				+ "where (cmis:name = '"+ CUL_DATA +"') AND IN_FOLDER('" + culHomeFolder.getId() + "')", false);
		System.out.println("ZJISTUJI EXISTENCI: "+CUL_DATA);
		String culDataId = getIdFromResults(CUL_DATA, results, culHomeFolder);
		
		System.out.println("culDataId: " +culDataId);
		
		return culDataId;
	}

	/**
	 * create Import home folder and return it
	 * @param culHomeId id of the CUL-MAIN folder
	 * @return newly created CUL_IMPORT_ROOT folder
	 */
	private static Folder getImportHomeFolder(final String culHomeId) {
		// CUL-DATA is looked up or created first, so the new import folder always sits under it.
		String culDataId = createCulData(culHomeId);

        Folder culDataFolder = (Folder) sessionTo.getObject(culDataId);
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		// The millisecond timestamp makes each run's folder name distinct, e.g.
		// CUL-IMPORT_1234567.
		properties.put(PropertyIds.NAME, CUL_IMPORT_ROOT+"_"+System.currentTimeMillis());
		
		
		return culDataFolder.createFolder(properties);
	}

	/**
	 * Imports one uuid into separeFolderF: fetch the source document, create the copy with its
	 * content, then copy aspects and properties onto it. Any exception, including a source object
	 * that is not a Document, is caught and logged as an error with the source id, so one bad line
	 * never stops a worker.
	 */
	public static void execute(final String line, Folder separeFolderF)  {	
		
		if(!line.toLowerCase().equals("uuid")) {
			String origDocId = "";
			try {
				
				// The source id is the uuid placed under the CULStore store.
				origDocId = "workspace://CULStore/" + line;
				CmisObject origObject = sessionFrom.getObject(origDocId);
				Document doc = (Document) origObject;		
				String newDocId = createDocument(separeFolderF, doc);
				
		        CmisObject newObject = sessionTo.getObject(newDocId);
		        
		        // Aspects are added first; updateProperties then sends the cul, dcm and
		        // dcm:imported values in one call to the object that already carries them.
		        addAspects(origObject, newObject);
		        updateProperties(newObject, doc.getProperties());
				
				// Also reached when aspect or property copying failed, since addAspects and
				// updateProperties swallow their own exceptions.
				Log.w("SUCCESS: import nodeRef: " + origDocId + " presunut pod nodeRef: " + newDocId);
			} catch (Exception e) {
				Log.w("ERROR: Chyba pri importu nodeRef: " + origDocId);
			}
		}
            				        
            
	}
	


	/**
	 * Pads to three digits: 7 gives 007, 42 gives 042, and 123 or more is used as is, so 1234
	 * stays 1234.
	 */
	public static String getSepareFolderName(int count) {
		String separeFolderName = "";

		if( count < 10) {
			separeFolderName = "00" + count;
		}else if( count < 100) {
			separeFolderName = "0" + count;
		}else {
			separeFolderName = "" + count;
		}
		
		return separeFolderName;
	}

	private void rotate(String folderId, Folder newParent) {
		boolean rotate = true;
		int skipCount = 0;
		int maxItemsPerPage = 1;
		while(rotate) {
			rotate = getChildOfFolder(folderId, "__", newParent, maxItemsPerPage, skipCount);
			skipCount = skipCount + maxItemsPerPage;
			System.out.println("skipCount: " + skipCount);
		}
	}
	
	private boolean getChildOfFolder(String folderId, String path, Folder newParent, int maxItemsPerPage, int skipCount) {
        //check that the object is a folder
        Folder folder = (Folder) sessionFrom.getObject(sessionFrom.createObjectId(folderId));
        System.out.println("..getOperationContext");
        OperationContext operationContext = sessionFrom.createOperationContext();
        operationContext.setMaxItemsPerPage(maxItemsPerPage); //Work directly with this
        System.out.println("..getChildren fromid :" + folderId);
        
        
        ItemIterable<CmisObject> children = folder.getChildren(operationContext);
        
        
        ItemIterable<CmisObject> page = children.skipTo(skipCount).getPage();
        Iterator<CmisObject> pageItems = page.iterator();
        System.out.println("____________: " + pageItems.hasNext());
        if(!pageItems.hasNext()) {
        	return false;
        }
 
        while(pageItems.hasNext()) {
        	

        	CmisObject item = pageItems.next();
        	System.out.println("..check item name: " + item.getName() + " | item type: " + item.getBaseTypeId());
            if(item.getBaseTypeId().equals(BaseTypeId.CMIS_FOLDER)) {
            	System.out.println(path + item.getName() + "__" + folder.getName());
            	
            	Folder newParentS = createFolder(newParent, item.getName());
            	
            	String pathSec = path + "__";
        		boolean rotateS = true;
        		int skipCountS = 0;
        		int maxItemsPerPageS = 1;
        		while(rotateS) {
        			rotateS = getChildOfFolder(item.getId(), pathSec, newParentS, maxItemsPerPageS, skipCountS);
        			skipCountS = skipCountS + maxItemsPerPageS;
        			System.out.println("SkipCountSSS: " + skipCountS);
        		}
            	
            } else if (item.getBaseTypeId().equals(BaseTypeId.CMIS_DOCUMENT)) {

            	CmisObject origDoc = sessionFrom.getObject(item.getId());
    			Document doc = (Document) origDoc;		
    			String newDocId = createDocument(newParent, doc);
    			
    			if(!newDocId.equals("EXIST")) {
        			CmisObject newDoc = sessionTo.getObject(newDocId);
    		        
    		        addAspects(origDoc, newDoc);
    		        updateProperties(newDoc, doc.getProperties());
    			}else {
    				System.out.println("DOCUMENT NAME: " + doc.getName() + " EXISTUJE V SYSTEMU!!!");
    			}
            	
            }
            
        }

        
	return true;		
	}

	
	/**
	 * On a name clash, the existing child with that name, in any letter case, is returned, so a
	 * rerun reuses folders instead of failing.
	 */
	public static Folder createFolder(Folder parentFl, String name) {

		try {	
			System.out.println("################################################_VYTVARIM FOLDER: " + name);
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
			properties.put(PropertyIds.NAME, name);
			Folder newFolder = parentFl.createFolder(properties);
			System.out.println("..vytvoril jsem folder name: " + name + " | " + newFolder.getId());
			return newFolder;
		} catch (CmisContentAlreadyExistsException e) {
			System.out.println("FOLDER NAME: " + name + " EXISTUJE...");
			OperationContext operationContext = sessionTo.createOperationContext();
			ItemIterable<CmisObject> children = parentFl.getChildren(operationContext);
			Iterator<CmisObject> pageItems = children.iterator();
			while(pageItems.hasNext()) {
				CmisObject itemFl = pageItems.next();
				System.out.println("... hledam shodny folder v: " + itemFl.getName());
				if(itemFl.getName().equalsIgnoreCase(name)) {
					System.out.println("... nasel jsem a ma id: " + itemFl.getId());
					return (Folder) itemFl;
				}
			}
			// When no child matches, the parent itself is returned, so the caller keeps working in
			// the parent folder.
			System.out.println("FOLDER: " + parentFl.getName() + "/" + name + " EXISTUJE");
			return parentFl;
		}
	}

	/**
	 * Creates the copy as type D:cul:DigitalniDokument and a major version, passing the source
	 * content stream straight to the target. Returns the new id, or the text EXIST when a
	 * same-named document is already in parent; any other failure propagates to the caller.
	 */
	private static String createDocument(Folder parent, Document doc) {
        ContentStream contentStream = doc.getContentStream();
        String name = doc.getName();
        		
        System.out.println("VYTVARIM SOUBOR: " + name);
        
        try {		
        	Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "D:cul:DigitalniDokument");
		properties.put(PropertyIds.NAME, name);
        Document newDoc = parent.createDocument(properties, contentStream, VersioningState.MAJOR);
        System.out.println("vytvoril jsem soubor: " + name + " | ID: "+ newDoc.getId());
        
        
        return newDoc.getId();
        
        } catch(CmisContentAlreadyExistsException e) {
        return "EXIST";
        }
        
	}

	/**
	 * Copies aspects whose id has cul or dcm as its middle part, e.g. P:cul:abc yields cul, then
	 * adds P:dcm:imported. Both objects must be AlfrescoDocument, which the Alfresco object
	 * factory set in getRepository provides. Any exception ends the method silently, so an aspect
	 * id without a colon skips the remaining aspects, including P:dcm:imported.
	 */
	private static void addAspects(CmisObject objectOrig, CmisObject objectNew) {
		try {
			AlfrescoDocument doc = (AlfrescoDocument) objectOrig;
			AlfrescoDocument newDoc = (AlfrescoDocument) objectNew;
	        Collection<ObjectType> aspects = doc.getAspects();
	        for(ObjectType asp : aspects) {
	        	String aspectId = asp.getId();
	        	
	            String aspectPrefix = aspectId.split(":")[1];
	            
	        	if(aspectPrefix.equals("cul") || aspectPrefix.equals("dcm")) {
	        		newDoc.addAspect(asp);  //add Aspect
	        	}
	        	
	        }
	        
	        newDoc.addAspect("P:dcm:imported"); //add imported
	    }  catch (Exception e) {	    
		}
	}
	
	/**
	 * Sends the filtered map in a single update call; any failure is swallowed, leaving the copy
	 * with only the name and type it was created with.
	 */
	private static void updateProperties(CmisObject cmisobject, List<Property<?>> origProperties) {
		try {
	        Map<String, Object> updateProperties = getCULProperties(origProperties);
	        cmisobject.updateProperties(updateProperties);
	       
	    }  catch (Exception e) {	    
		}
	}
	
	
	/**
	 * Keeps properties whose id starts with cul or dcm before the first colon, so cul:title passes
	 * and cmis:name does not. The source creator, object id and creation date are stored under
	 * three dcm:imported keys, each branch writing a different key.
	 */
	private static Map<String, Object> getCULProperties(List<Property<?>> origProperties) {
		Map<String, Object> newProperties = new HashMap<String, Object>();
		
		for(Property<?> prop : origProperties) {
			
			String propertyId = prop.getId();
        	
            String propertyPrefix = propertyId.split(":")[0];
            
            Object propertyValue = prop.getValue();
            
        	if(propertyPrefix.equals("cul") || propertyPrefix.equals("dcm")) {
        		newProperties.put(propertyId, propertyValue);  //add property
        	}
        	
        	if(propertyId.equals("cmis:createdBy")) {  		
        	    newProperties.put("dcm:imported.creator", propertyValue);  //add property
        	}
        	
        	if(propertyId.equals("cmis:objectId")) {
        	    newProperties.put("dcm:imported.guid", propertyValue);  //add property
        	}
        	
        	if(propertyId.equals("cmis:creationDate")) {
        	    newProperties.put("dcm:imported.create", propertyValue);  //add property
        	}
        	        	
		}

		return newProperties;
	}

	/**
	 * Builds AtomPub parameters with HTTP basic auth, cookie handling and the Alfresco object
	 * factory, which makes fetched documents AlfrescoDocument for addAspects. The repository list
	 * is fetched twice, once for the printed count and once for the result; the first repository
	 * is used, and an empty list throws.
	 */
	static  Repository getRepository(CULCMISServer cmisServer)
	{			
		SessionFactory sessionFactory = SessionFactoryImpl.newInstance();
		Map<String, String> parameters = new HashMap<String, String>();		
		parameters.put(SessionParameter.USER, cmisServer.getUserName());    
		parameters.put(SessionParameter.PASSWORD, cmisServer.getPassword());    
		parameters.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());    
		parameters.put(SessionParameter.ATOMPUB_URL, cmisServer.getUrl());
		parameters.put("org.apache.chemistry.opencmis.binding.auth.http.basic","true");    
		parameters.put("org.apache.chemistry.opencmis.binding.cookies","true");    
		parameters.put(SessionParameter.OBJECT_FACTORY_CLASS,"org.alfresco.cmis.client.impl.AlfrescoObjectFactoryImpl");
		int repositorySize = sessionFactory.getRepositories(parameters).size();
		System.out.println("REPOSITORY SIZE: " + repositorySize);
		return sessionFactory.getRepositories(parameters).get(0);
	}
	
	
}
