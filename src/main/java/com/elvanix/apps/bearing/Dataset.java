/*
 * Keeps a tree of named nodes, each of which may hold waypoints keyed by id together with a
 * spatial index over them, and reads and writes the whole tree as JSON through Gson. Node and item
 * names are matched ignoring case at every level. Callers address a node with a NodePath, whose
 * elements findNode walks from the root collection. The index is transient: NodeDeserializer
 * rebuilds it from the loaded items, and putItemAt and removeItem keep it in step with the item
 * maps afterwards. The methods that change nodes or items set the modified flag, which is cleared
 * here only through setModified.
 */
package com.elvanix.apps.bearing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class Dataset {
	/**
	 * A node path is a list of names from the root; an empty path means the root itself.
	 */
	public static class NodePath extends ArrayList<String> {
		private String separator = "/";
		
		@Override
		public String toString() {
			// Prefixes each element with the separator, so ["trips","coast"] gives "/trips/coast"
			// and an empty path gives just "/".
			String result = "";
			if (this.isEmpty()) {
				result = separator;
			} else {
				for (String element : this) {
					result += separator + element;
				}
			}
			return result;
		}
		
		public NodePath(String... elements) {
			super(Arrays.asList(elements));
		}
		
		/**
		 * Copies the elements and the separator, so appending to the copy leaves the original path
		 * unchanged.
		 */
		public NodePath(NodePath path) {
			super(path);
			this.separator = path.separator;
		}
		
		/**
		 * The separator stays at its default "/" here and in the varargs constructor; only the
		 * copy constructor carries one over.
		 */
		public NodePath(List<String> elements) {
			super(elements);
		}
		
		// Used to append the name of a subnode to a nodepath in the course of iteration.
		public NodePath append(String subnodeName) {
			// Changes this path in place and returns it, so a caller that must keep the parent
			// path intact copies it first with NodePath(NodePath).
			this.add(subnodeName);
			return this;
		}
		
		/**
		 * True only when otherPath is exactly one element longer and each element of this path
		 * equals the element at the same position, so /a is the parent of /a/b but not of /a/b/c.
		 * Elements are compared with compareTo, so case matters here even though node lookup
		 * ignores it.
		 */
		public boolean isParentOf(NodePath otherPath) {
			boolean result = false;
			
			if (this.size() == otherPath.size() - 1) {
				result = true;
				for (int index = 0; index < this.size(); index += 1) {
					if (this.get(index).compareTo(otherPath.get(index)) != 0) {
						result = false;
						break;
					}
				}
			}
			
			return result;
		}
	}
	
	/**
	 * Keys compare ignoring case: putting "Home" after "home" replaces the value but keeps the key
	 * as first spelled, and a null key makes the comparator throw NullPointerException.
	 */
	private static class CaseInsensitiveMap<T> extends TreeMap<String, T> {
		public CaseInsensitiveMap() {
			super(String.CASE_INSENSITIVE_ORDER);
		}
	}
	
	/**
	 * Holds the items of one node keyed by waypoint id; in JSON they appear as a plain array of
	 * waypoints rather than as an object.
	 */
	public static class ItemMap extends CaseInsensitiveMap<Waypoint> {
		public static class ItemMapDeserializer implements JsonDeserializer<ItemMap>
		{
			public ItemMap deserialize(JsonElement elem, Type type, JsonDeserializationContext context) {
				// The array is read as Waypoint[] through the context, then each waypoint is keyed
				// by getId; two waypoints whose ids differ only in case collapse to the later one.
				Waypoint[] posArray = context.deserialize(elem, Waypoint[].class);
				ItemMap resultMap = new ItemMap();
				
				for (int index = 0; index < posArray.length; ++index) {
					resultMap.put(posArray[index].getId(), posArray[index]);
				}
				
				return resultMap;
			}
		}
		
		public static class ItemMapSerializer implements JsonSerializer<ItemMap>
		{
	        @Override
	        public JsonElement serialize(ItemMap src, Type typeOfSrc, JsonSerializationContext context) {
	        	// Writes the values only, in the map's case-insensitive key order; the keys are
	        	// not needed because the reader recovers them from each waypoint's id.
	        	return context.serialize(src.values().toArray(), Waypoint[].class);
	        }
		}
	}
	
	/**
	 * Fills a fresh index after deserializing, because the index field is transient and starts
	 * empty.
	 */
	private static void copyItemsToIndex(ItemMap itemMap, SpatialIndex spatialIndex) {
		for (Waypoint waypoint : itemMap.values()) {
			spatialIndex.add(waypoint);
		}
	}
	
    /**
     * Describes what a node holds besides its children: its items and the spatial index over them.
     */
    private interface NodeContainer {
		ItemMap getItems();

		SpatialIndex getIndex();
	}
    
	private static class NodeContent implements NodeContainer {
		ItemMap items = null;

        /**
         * Transient, so Gson skips it; each NodeContent starts with an empty index that has to be
         * filled from the items.
         */
        transient SpatialIndex index = new SpatialIndex();
		
		public NodeContent(ItemMap itemMap) {
			this.items = itemMap;
		}
		
		public NodeContent() {
			this.items = new ItemMap();
		}
		
		public ItemMap getItems() {
			return this.items;
		}
		
		public SpatialIndex getIndex() {
			return this.index;
		}
	}
	
	/**
	 * A node is itself the map of its children by case-insensitive name; its items live separately
	 * in content, which stays null until the first item is put or a non-null "data" is read.
	 */
	static class DatasetNode extends CaseInsensitiveMap<DatasetNode> implements TreeNode
	{
		private NodeContainer content = null;

		private DatasetNode() {
		}

		public static class NodeDeserializer implements JsonDeserializer<DatasetNode>
        {
                public DatasetNode deserialize(JsonElement elem, Type type, JsonDeserializationContext context) {
                        DatasetNode node = new DatasetNode();
                        
                        // Each JSON member becomes either the item map or a child node, so the
                        // object mirrors the tree, e.g. {"data":[...],"child":{"data":null}}.
                        Set<Map.Entry<String,JsonElement>> nodeMembers = elem.getAsJsonObject().entrySet();
                        for (Map.Entry<String,JsonElement> member : nodeMembers) {
                                String fieldName = context.deserialize(new JsonPrimitive(member.getKey()), String.class);

                                // Only a member spelled exactly "data" holds items; any other key,
                                // including one that differs only in case, is read as a child
                                // node.
                                if ("data".equals(fieldName)) {
                                        ItemMap itemMap = context.deserialize(member.getValue(), ItemMap.class);
                                        NodeContainer content;
                                        if (itemMap != null) {
                                                content = new NodeContent(itemMap);
                                                // Rebuilds the transient index from the loaded items
                                                // so that it matches the file.
                                                copyItemsToIndex(itemMap, content.getIndex());
                                        } else {
                                                // A "data" of null leaves the node without content;
                                                // putItemAt creates the content on demand.
                                                content = null;
                                        }
                                        node.setContent(content);
                                } else {
                                        DatasetNode subnode = context.deserialize(member.getValue(), DatasetNode.class);
                                        node.put(fieldName, subnode);
                                }
                        }

                        return node;
                }
        }

		public static class NodeSerializer implements JsonSerializer<DatasetNode> {
			@Override
			public JsonElement serialize(DatasetNode src, Type typeOfSrc, JsonSerializationContext context) {
				// Writes "data" first, as null when the node has no content, and then one member
				// per child; write turns on serializeNulls so that those nulls reach the output.
				JsonObject obj = new JsonObject();
				
				// Write the "data" field.
				obj.add("data", (src.getContent() != null)? context.serialize(src.getContent().getItems(), ItemMap.class): null);
				
				// Write the subnodes.
				Set<Map.Entry<String,DatasetNode>> members = src.entrySet();
				for (Map.Entry<String, DatasetNode> member : members) {
					DatasetNode subnode = member.getValue();
					// A null child becomes an explicit JSON null instead of being recursed into.
					JsonElement metadata = (subnode == null)? new JsonNull(): context.serialize(subnode, DatasetNode.class);
					obj.add(String.valueOf(member.getKey()), metadata);
				}
				
				return obj;
			}
		}
		
		public DatasetNode getChild(String childNodeID) {
			return super.get(childNodeID);
		}

        public NodeContainer getContent() {
            return content;
        }
		
        public void setContent(NodeContainer content) {
            this.content = content;
        }

		/**
		 * Lets TreeNode callers walk the tree; they see only child nodes, not items.
		 */
		@Override
		public TreeNode findChild(String subnodeName) {
			return this.getChild(subnodeName);
		}
	}
	
    @SerializedName("Publisher")
    @Since(1.0)
    private String publisher = null;
	
	@SerializedName("DatasetVersion")
	@Since(1.0)
    private String datasetVersion = null;
	
    @SerializedName("Collection")
    @Since(1.0)
    private DatasetNode collection = null;
    
    transient private boolean modified = false;
    
	/**
	 * Starts with an empty root node; a Dataset read from JSON takes its root from the
	 * "Collection" member instead.
	 */
	public Dataset(String publisher, String datasetVersion) {
		collection = new DatasetNode();
		
		this.publisher = publisher;
		this.datasetVersion = datasetVersion;
	}
	
    /**
     * Registers only deserializers; the matching serializers are registered in write, and together
     * the two pairs define the file format.
     */
    public static Dataset read(InputStream stream) {
        assert stream != null;
        
        GsonBuilder gsonBuilder;
        // The assert fires only when assertions are enabled; this check makes a null stream fail
        // the same way in either case.
        if (stream != null) {
            InputStreamReader reader = new InputStreamReader(stream);
            gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(ItemMap.class, new ItemMap.ItemMapDeserializer());
            gsonBuilder.registerTypeAdapter(DatasetNode.class, new DatasetNode.NodeDeserializer());
            gsonBuilder.setVersion(1.0);
            Gson gson = gsonBuilder.create();
            return gson.fromJson(reader, Dataset.class);
        } else {
            throw new NullPointerException("Null stream parameter.");
        }
    }
    
    /**
     * Null when the path matches no node or the node has never held items.
     */
    private NodeContainer getContainer(NodePath nodePath) {
    	assert nodePath != null;
    	
    	NodeContainer result;
    	DatasetNode node = findNode(nodePath);
    	if (node != null) {
    		result = node.getContent();
    	} else {
    		result = null;
    	}
    	
		return result;
	}
    
    // Non-recursive method to find a subnode of the collection via its path;
    // will return null if path is invalid.
    public DatasetNode findNode(NodePath nodePath) {
        DatasetNode result;
        
        assert nodePath != null;
        
        if (nodePath == null) {
            result = null;
        } else {
            // Walks from the root one name at a time: an empty path returns the root, and a
            // missing child or a null name ends the walk with null. For example, ["a","b"] returns
            // child b of the root's child a.
            result = collection;
            for (String id : nodePath) {
                if (id == null) {
                    result = null;
                    break;
                } else {
                    result = result.getChild(id);
                    if (result == null) {
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    public Waypoint putItem(NodePath nodePath, Waypoint savePos) {
    	assert nodePath != null;
    	assert savePos != null;
    	
        // Keys the waypoint by its own id, which is why moveItemAs sets the id before calling
        // this.
        return putItemAt(nodePath, savePos, savePos.getId());
    }

    public Waypoint putItemAt(NodePath nodePath, Waypoint item, String key) {
        assert nodePath != null;
        assert item != null;
        assert key != null;
        
        // The target node is looked up, never created here, unlike in addNode; a missing node
        // makes the method return null when assertions are off.
        DatasetNode thisNode = findNode(nodePath);
        assert thisNode != null;
        
        if (thisNode == null) {
        	item = null;
        } else {
	        NodeContainer container = thisNode.getContent();
	        // Content is created lazily, so a node gets an item map only when something is first
	        // put into it.
	        if (container == null) {
	        	container = new NodeContent();
	        	thisNode.setContent(container);
	        }
	        
	        // put on the case-insensitive map returns whatever waypoint was under the same key,
	        // which may be a different object than item.
	        Waypoint replaced = container.getItems().put(key, item);
	        SpatialIndex index = container.getIndex();
	        // Removing first keeps a re-put waypoint from being indexed twice, and a waypoint that
	        // the put replaced leaves the index too. remove scans every bucket, so an old cell is
	        // cleared even after the position changed.
	        index.remove(item);
	        if (replaced != null) {
	        	index.remove(replaced);
	        }
	        index.add(item);
	        
	        this.setModified(true);
        }
        
        return item;
    }

    /**
     * Removes the waypoint under key from the node's items and from its index; returns null and
     * leaves modified unchanged when the node, its content or the key is missing.
     */
    public Waypoint removeItem(NodePath nodePath, String key) {
    	assert nodePath != null;
    	assert key != null;
    	
    	Waypoint result = null;
    	
    	NodeContainer container = getContainer(nodePath);
    	if (container != null) {
    		ItemMap items = container.getItems();
    		if (items != null) {
    			result = items.remove(key);
    			if (result != null) {
    				container.getIndex().remove(result);
    				this.setModified(true);
    			}
    		}
    	}
    	
    	return result;
    }

    // Returns null if nodes cannot be found
    public Waypoint moveItem(NodePath oldNodePath, String key, NodePath newNodePath) {
    	assert oldNodePath != null;
    	assert key != null;
    	assert newNodePath != null;
    	
    	return moveItemAs(oldNodePath, key, newNodePath, null);
    }
    
    public Waypoint moveItemAs(NodePath oldNodePath, String key, NodePath newNodePath, String newKey) {
    	Waypoint result = null;
    	
    	// A null newKey keeps the key and a null newNodePath keeps the node, which is how moveItem
    	// and renameItem share this method.
    	if (newKey == null) {
    		newKey = key;
    	}
    	if (newNodePath == null) {
    		newNodePath = oldNodePath;
    	}
    	
    	Waypoint item = removeItem(oldNodePath, key);
    	if (item != null) {
    		// The id is changed on the waypoint object itself, because putItem keys by getId.
    		item.setId(newKey);
    		result = putItem(newNodePath, item);
    		// putItem returns null only when the target node is missing; the waypoint then gets
    		// its old id back and is put back where it was, so it is not lost.
    		if (result == null) {
    			item.setId(key);
    			putItem(oldNodePath, item);
    		}
    	}
    	
    	return result;
    }
    
    public Waypoint renameItem(NodePath nodePath, String oldKey, String newKey) {
    	assert nodePath != null;
    	assert oldKey != null;
    	assert newKey != null;
    	
    	return moveItemAs(nodePath, oldKey, null, newKey);
    }

    /**
     * A null stream throws NullPointerException. A failed write throws IOException, and the writer
     * is closed either way. Closing the writer also closes the given stream.
     */
    public void write(OutputStream stream) throws IOException {
        assert stream != null;
        
        if (stream != null) {
            Writer writer = new OutputStreamWriter(stream);
            try {
                GsonBuilder gsonBuilder = new GsonBuilder();
                // Without serializeNulls, the "data": null members from NodeSerializer and null
                // fields such as an unset Publisher would be dropped.
                gsonBuilder.serializeNulls();
                gsonBuilder.registerTypeAdapter(ItemMap.class, new ItemMap.ItemMapSerializer());
                gsonBuilder.registerTypeAdapter(DatasetNode.class, new DatasetNode.NodeSerializer());
                gsonBuilder.setVersion(1.0);
                Gson gson = gsonBuilder.create();
                gson.toJson(this, writer);
            }
            catch (JsonIOException e) {
                // Gson wraps the writer's IOException.
                throw new IOException(e);
            }
            finally {
                writer.close();
            }
        } else {
            throw new NullPointerException("Null stream parameter.");
        }
    }
    
    public void setModified(boolean modified) {
    	this.modified = modified;
    }
    
    public boolean isModified() {
    	return modified;
    }

	/**
	 * Returns the node's live item map, so changes made to it reach the dataset without updating
	 * the index or the modified flag; when there is none, an empty detached map is returned
	 * instead of null.
	 */
	public final ItemMap getItems(NodePath nodePath) {
		assert nodePath != null;
		ItemMap result = new ItemMap();
		
		NodeContainer container = getContainer(nodePath);
		if (container != null) {
			ItemMap items = container.getItems();
			if (items != null) {
				result = items;
			}
		}
		
		return result;
	}

	/**
	 * Lookup ignores case, as in every ItemMap.
	 */
	public Waypoint getItem(NodePath nodePath, String id) {
		assert nodePath != null;
		assert id != null;
		Waypoint result = null;
		
		NodeContainer container = getContainer(nodePath);
		if (container != null) {
			ItemMap items = container.getItems();
			if (items != null) {
				result = items.get(id);
			}
		}
		
		return result;
	}

	// Moves the given child node to a new parent.
	// Returns true to indicate success, otherwise false.
	public boolean moveNode(NodePath oldParentName, String childName, NodePath newParentName) {
		assert oldParentName != null;
		assert childName != null;
		assert newParentName != null;
		
		boolean moved = false; // Be pessimistic until success is complete.
		DatasetNode oldParent = findNode(oldParentName);
		DatasetNode newParent = findNode(newParentName);
		if (oldParent != null && newParent != null) {
			DatasetNode member = oldParent.remove(childName);
			if (member != null) {
				newParent.put(childName, member);
				moved = true;
				modified = true;
			}
		}
		
		return moved;
	}

	// Renames the given node, belonging to the given parent node, with the new name.
	// Returns true to indicate success, otherwise false.
	public boolean renameNode(NodePath parentName, String oldNodeName, String newNodeName) {
		assert parentName != null;
		assert oldNodeName != null;
		assert newNodeName != null;
		
		if (parentName == null) {
			return false;
		}
		
		if (oldNodeName == null) {
			return false;
		}
		
		if (newNodeName == null) {
			return false;
		}
		
		boolean retVal = false;
		    
		DatasetNode parentNode = findNode(parentName);
		if (parentNode != null) {
			// Removing and then putting lets a rename change only the case of a name, e.g. "home"
			// to "Home"; the node of a sibling already named newNodeName is replaced.
			DatasetNode node = parentNode.remove(oldNodeName);
			if (node != null) {
				parentNode.put(newNodeName, node);
				retVal = true;
				modified = true;
			}
		}
		
		return retVal;
	}

	public boolean hasNode(NodePath nodePath) {
		assert nodePath != null;
		return findNode(nodePath) != null;
	}

	public boolean hasItem(NodePath nodePath, String id) {
		assert nodePath != null;
		assert id != null;
		boolean result = false;
		
		// Looks up id among the child nodes of the node at the path, through TreeNode.findChild.
		TreeNode container = findNode(nodePath);
		if (container != null) {
			if (container.findChild(id) != null) {
				result = true;
			}
		}
		
		return result;
	}

	public Set<String> listChildren(NodePath nodePath) {
		assert nodePath != null;
		// Names come back in case-insensitive order; a missing node gives an empty set rather than
		// null.
		Set<String> children = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		DatasetNode node = findNode(nodePath);
		if (node != null) {
	        children.addAll(node.keySet());
		}
        return children;
	}

	/**
	 * A null path means the root. Each missing node on the path is created empty, and a child
	 * already named id is replaced by a new empty node.
	 */
	public void addNode(NodePath path, String id) {
		assert id != null;

		DatasetNode currentNode = collection;

		if (path != null) {
			for (String subnodeName : path) {
				DatasetNode nextNode = currentNode.getChild(subnodeName);
				if (nextNode == null) {
					// Create a nonexistent subnode of the given name and descend into it.
					nextNode = new DatasetNode();
					currentNode.put(subnodeName, nextNode);
					currentNode = nextNode;
				} else {
					currentNode = nextNode;
				}
			}
		}
		
		if (currentNode != null) {
			currentNode.put(id, new DatasetNode());
			modified = true;
		}
	}

	public TreeNode removeNode(NodePath path, String id) {
		assert path != null;
		assert id != null;

		TreeNode result = null;
		DatasetNode currentNode = findNode(path);
		if (currentNode != null) {
			// modified is set whenever the parent node exists, whether or not a child was removed.
			result = currentNode.remove(id);
			modified = true;
		}
		
		return result;
	}
}
