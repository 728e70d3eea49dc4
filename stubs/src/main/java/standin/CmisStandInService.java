// Stand-in for Alfresco's CMIS 1.0 repositories (see README.md): one in-memory service class behind
// both the source and the target repository, with Alfresco's aspects carried in extensions.
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.impl.XMLConstants;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.CmisExtensionElementImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryCapabilitiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryInfoImpl;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractCmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.json.JSONObject;

public class CmisStandInService extends AbstractCmisService {
	static final String NS = "http://www.alfresco.org";
	static final TypeDefinitionFactory TYPE_FACTORY = TypeDefinitionFactory.newInstance();
	static final Map<String, TypeDefinition> TYPES = new LinkedHashMap<>();
	static final Pattern QUERY = Pattern.compile("cmis:name = '([^']*)'\\) AND IN_FOLDER\\('([^']*)'\\)");

	static class Node {
		String id, typeId, name, parentId, createdBy, mimeType;
		GregorianCalendar created;
		byte[] content;
		final List<String> aspects = new ArrayList<>();
		/** Aspect property elements (propertyString, propertyDateTime ...) by property id. */
		final Map<String, CmisExtensionElement> aspectProperties = new LinkedHashMap<>();
	}

	static class Repo {
		final String id;
		final String rootId = UUID.randomUUID().toString();
		final Map<String, Node> nodes = new LinkedHashMap<>();

		Repo(String id) {
			this.id = id;
			Node root = new Node();
			root.id = rootId;
			root.typeId = "cmis:folder";
			root.name = "";
			root.createdBy = "System";
			root.created = new GregorianCalendar();
			nodes.put(rootId, root);
		}
	}

	/** Base types plus the model's types: id -> {parent, properties: {property id -> String|DateTime...}}. */
	static void loadModel(JSONObject model) {
		// Registers the folder, document and policy base types but not cmis:relationship, which
		// CMIS 1.0 defines as a fourth base type and Alfresco exposes.
		for (TypeDefinition base : List.of(TYPE_FACTORY.createBaseFolderTypeDefinition(CmisVersion.CMIS_1_0),
				TYPE_FACTORY.createBaseDocumentTypeDefinition(CmisVersion.CMIS_1_0),
				TYPE_FACTORY.createBasePolicyTypeDefinition(CmisVersion.CMIS_1_0))) {
			TYPES.put(base.getId(), base);
		}
		for (String id : model.keySet()) {
			JSONObject type = model.getJSONObject(id);
			MutableTypeDefinition def = TYPE_FACTORY.createChildTypeDefinition(TYPES.get(type.getString("parent")), id);
			JSONObject props = type.getJSONObject("properties");
			for (String propId : props.keySet()) {
				def.addPropertyDefinition(TYPE_FACTORY.createPropertyDefinition(propId, propId, propId,
						PropertyType.fromValue(props.getString(propId).toLowerCase()), Cardinality.SINGLE,
						Updatability.READWRITE, false, false, true, true));
			}
			TYPES.put(id, def);
		}
	}

	static CmisExtensionElement aspectProperty(String propId, String value) {
		String kind = TYPES.values().stream().map(t -> t.getPropertyDefinitions().get(propId))
				.filter(d -> d != null).findFirst().orElseThrow().getPropertyType().value();
		String name = "property" + (kind.equals("datetime") ? "DateTime" : Character.toUpperCase(kind.charAt(0)) + kind.substring(1));
		return new CmisExtensionElementImpl(XMLConstants.NAMESPACE_CMIS, name, Map.of("propertyDefinitionId", propId),
				List.of(new CmisExtensionElementImpl(XMLConstants.NAMESPACE_CMIS, "value", null, value)));
	}

	private final Repo repo;
	private final String user;

	CmisStandInService(Repo repo, String user) {
		this.repo = repo;
		this.user = user;
	}

	private Node node(String objectId) {
		String id = objectId.replaceFirst("^workspace://[^/]*/", "").replaceFirst(";.*$", "");
		Node node = repo.nodes.get(id);
		if (node == null) {
			throw new CmisObjectNotFoundException("No object " + objectId);
		}
		return node;
	}

	private ObjectData data(Node node) {
		// Only these properties are filled, with no allowable actions, ACL or relationships.
		// Alfresco also reports cmis:lastModifiedBy, cmis:lastModificationDate, cmis:changeToken
		// and the versioning properties.
		PropertiesImpl props = new PropertiesImpl();
		BaseTypeId base = TYPES.get(node.typeId).getBaseTypeId();
		props.addProperty(new PropertyIdImpl("cmis:objectId", node.id));
		props.addProperty(new PropertyIdImpl("cmis:objectTypeId", node.typeId));
		props.addProperty(new PropertyIdImpl("cmis:baseTypeId", base.value()));
		props.addProperty(new PropertyStringImpl("cmis:name", node.name));
		props.addProperty(new PropertyStringImpl("cmis:createdBy", node.createdBy));
		props.addProperty(new PropertyDateTimeImpl("cmis:creationDate", node.created));
		if (base == BaseTypeId.CMIS_FOLDER) {
			props.addProperty(new PropertyIdImpl("cmis:parentId", node.parentId));
		} else {
			props.addProperty(new PropertyIntegerImpl("cmis:contentStreamLength", BigInteger.valueOf(node.content.length)));
			props.addProperty(new PropertyStringImpl("cmis:contentStreamMimeType", node.mimeType));
			props.addProperty(new PropertyStringImpl("cmis:contentStreamFileName", node.name));
		}
		List<CmisExtensionElement> aspects = node.aspects.stream()
				.map(a -> new CmisExtensionElementImpl(NS, "appliedAspects", null, a)).collect(Collectors.toList());
		aspects.add(new CmisExtensionElementImpl(NS, "properties", null, new ArrayList<>(node.aspectProperties.values())));
		props.setExtensions(List.of(new CmisExtensionElementImpl(NS, "aspects", null, aspects)));
		ObjectDataImpl data = new ObjectDataImpl();
		data.setProperties(props);
		return data;
	}

	@Override
	public List<RepositoryInfo> getRepositoryInfos(ExtensionsData extension) {
		RepositoryInfoImpl info = new RepositoryInfoImpl();
		info.setId(repo.id);
		info.setName(repo.id);
		info.setDescription("Alfresco stand-in, " + repo.id);
		info.setCmisVersionSupported("1.0");
		info.setCmisVersion(CmisVersion.CMIS_1_0);
		info.setRootFolder(repo.rootId);
		RepositoryCapabilitiesImpl capabilities = new RepositoryCapabilitiesImpl();
		capabilities.setCapabilityQuery(CapabilityQuery.METADATAONLY);
		info.setCapabilities(capabilities);
		return List.of(info);
	}

	@Override
	public TypeDefinitionList getTypeChildren(String repositoryId, String typeId, Boolean includePropertyDefinitions,
			BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
		return TYPE_FACTORY.createTypeDefinitionList(TYPES, typeId, includePropertyDefinitions, maxItems, skipCount);
	}

	@Override
	public TypeDefinition getTypeDefinition(String repositoryId, String typeId, ExtensionsData extension) {
		TypeDefinition type = TYPES.get(typeId);
		if (type == null) {
			throw new CmisObjectNotFoundException("No type " + typeId);
		}
		return type;
	}

	@Override
	public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
			Boolean includeAcl, ExtensionsData extension) {
		synchronized (repo) {
			return data(node(objectId));
		}
	}

	@Override
	public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter, String orderBy,
			Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
		synchronized (repo) {
			List<Node> children = children(node(folderId).id);
			int from = Math.min(skipCount == null ? 0 : skipCount.intValue(), children.size());
			int to = maxItems == null ? children.size() : Math.min(from + maxItems.intValue(), children.size());
			List<ObjectInFolderData> page = new ArrayList<>();
			for (Node child : children.subList(from, to)) {
				ObjectInFolderDataImpl entry = new ObjectInFolderDataImpl(data(child));
				entry.setPathSegment(child.name);
				page.add(entry);
			}
			ObjectInFolderListImpl list = new ObjectInFolderListImpl();
			list.setObjects(page);
			list.setNumItems(BigInteger.valueOf(children.size()));
			list.setHasMoreItems(to < children.size());
			return list;
		}
	}

	private List<Node> children(String folderId) {
		return repo.nodes.values().stream().filter(n -> folderId.equals(n.parentId))
				.sorted(Comparator.comparing(n -> n.name)).collect(Collectors.toList());
	}

	@Override
	public List<ObjectParentData> getObjectParents(String repositoryId, String objectId, String filter,
			Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includeRelativePathSegment, ExtensionsData extension) {
		// Always throws, while Alfresco answers getObjectParents for documents and folders.
		throw new CmisNotSupportedException("getObjectParents");
	}

	@Override
	public String createFolder(String repositoryId, Properties properties, String folderId, List<String> policies,
			Acl addAces, Acl removeAces, ExtensionsData extension) {
		return create(properties, folderId, null);
	}

	@Override
	public String createDocument(String repositoryId, Properties properties, String folderId,
			ContentStream contentStream, VersioningState versioningState, List<String> policies, Acl addAces,
			Acl removeAces, ExtensionsData extension) {
		return create(properties, folderId, contentStream);
	}

	private String create(Properties properties, String folderId, ContentStream contentStream) {
		Node node = new Node();
		node.id = UUID.randomUUID().toString();
		// Only the type and name are taken from the given properties, and policies, ACEs and
		// versioningState are ignored. A CMIS repository such as Alfresco stores every settable
		// property given at creation.
		node.typeId = (String) properties.getProperties().get("cmis:objectTypeId").getFirstValue();
		node.name = (String) properties.getProperties().get("cmis:name").getFirstValue();
		node.createdBy = user;
		node.created = new GregorianCalendar();
		if (!TYPES.containsKey(node.typeId)) {
			throw new CmisInvalidArgumentException("No type " + node.typeId);
		}
		try {
			node.content = contentStream == null ? new byte[0] : contentStream.getStream().readAllBytes();
		} catch (IOException e) {
			throw new CmisRuntimeException(e.getMessage(), e);
		}
		node.mimeType = contentStream == null ? null : contentStream.getMimeType();
		synchronized (repo) {
			node.parentId = node(folderId).id;
			if (children(node.parentId).stream().anyMatch(n -> n.name.equals(node.name))) {
				throw new CmisContentAlreadyExistsException(node.name + " already exists");
			}
			repo.nodes.put(node.id, node);
		}
		return node.id;
	}

	@Override
	public ContentStream getContentStream(String repositoryId, String objectId, String streamId, BigInteger offset,
			BigInteger length, ExtensionsData extension) {
		Node node;
		synchronized (repo) {
			node = node(objectId);
		}
		// The whole content is always returned and offset and length are ignored, whereas CMIS
		// uses them to return a byte range.
		return new ContentStreamImpl(node.name, BigInteger.valueOf(node.content.length), node.mimeType,
				new ByteArrayInputStream(node.content));
	}

	/** Applies Alfresco's setAspects extension: aspectsToAdd, aspectsToRemove and aspect properties. */
	@Override
	public void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken,
			Properties properties, ExtensionsData extension) {
		// Ordinary properties and the change token are ignored and only setAspects extensions are
		// applied, while Alfresco also updates the regular properties sent.
		synchronized (repo) {
			Node node = node(objectId.getValue());
			List<CmisExtensionElement> extensions = properties.getExtensions() == null ? List.of() : properties.getExtensions();
			for (CmisExtensionElement setAspects : extensions) {
				if (!setAspects.getName().equals("setAspects")) {
					continue;
				}
				for (CmisExtensionElement change : setAspects.getChildren()) {
					if (change.getName().equals("aspectsToAdd") && !node.aspects.contains(change.getValue())) {
						node.aspects.add(change.getValue());
					} else if (change.getName().equals("aspectsToRemove")) {
						node.aspects.remove(change.getValue());
					} else if (change.getName().equals("properties")) {
						for (CmisExtensionElement prop : change.getChildren()) {
							node.aspectProperties.put(prop.getAttributes().get("propertyDefinitionId"), prop);
						}
					}
				}
			}
			objectId.setValue(node.id);
		}
	}

	/** Answers the one query form the tool sends: a folder by name inside a folder. */
	@Override
	public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
			Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
			BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
		Matcher query = QUERY.matcher(statement);
		// Any statement other than the folder-by-name pattern is rejected, and maxItems and
		// skipCount are ignored, whereas Alfresco evaluates full CMIS SQL queries.
		if (!query.find()) {
			throw new CmisInvalidArgumentException("Unsupported query: " + statement);
		}
		List<ObjectData> rows = new ArrayList<>();
		synchronized (repo) {
			for (Node child : children(node(query.group(2)).id)) {
				if (child.name.equals(query.group(1)) && TYPES.get(child.typeId).getBaseTypeId() == BaseTypeId.CMIS_FOLDER) {
					PropertiesImpl props = new PropertiesImpl();
					PropertyStringImpl name = new PropertyStringImpl("cmis:name", child.name);
					name.setQueryName("cmis:name");
					PropertyIdImpl nodeRef = new PropertyIdImpl("alfcmis:nodeRef", "workspace://SpacesStore/" + child.id);
					nodeRef.setQueryName("alfcmis:nodeRef");
					props.addProperty(name);
					props.addProperty(nodeRef);
					ObjectDataImpl row = new ObjectDataImpl();
					row.setProperties(props);
					rows.add(row);
				}
			}
		}
		ObjectListImpl list = new ObjectListImpl();
		list.setObjects(rows);
		list.setNumItems(BigInteger.valueOf(rows.size()));
		list.setHasMoreItems(false);
		return list;
	}
}
