package com.emc.storageos.data.object.RESTAccess;

import com.emc.storageos.data.object.types.SchemaKeyRecords;

/**
 * all the needed parameters for the file operation
 *
 */
public class FileSystemParam {

    /**
     * This class has no setters, so every value is fixed at construction.
     */
    private String _parentId;
    private SchemaKeyRecords.ListEntryKey.ListEntryType _keyType;
    private boolean _insertListEntry;
    private boolean _ignoreIfExist;
    private String _parentOwnerZone;

    /**
     * filesystem parameter constructor, with all params
     * @param _parentId posixName parent id
     * @param _keyType listEntry's KeyType
     * @param _insertListEntry insert list entry or not
     * @param _ignoreIfExist ignore if item exists
     * @param parentOwnerZone parent entry's home zone
     */
    public FileSystemParam(String _parentId, SchemaKeyRecords.ListEntryKey.ListEntryType _keyType, boolean _insertListEntry, boolean _ignoreIfExist, String parentOwnerZone) {
        // The parameter names match the fields, so this. is needed on these four assignments.
        // Without it each parameter would just be assigned to itself. parentOwnerZone has a
        // different name and needs no qualifier.
        this._parentId = _parentId;
        this._keyType = _keyType;
        this._insertListEntry = _insertListEntry;
        this._ignoreIfExist = _ignoreIfExist;
        this._parentOwnerZone = parentOwnerZone;
    }

    
    /**
     * get parentid of the entry
     * @return parent id
     */
    public String getParentId() {
        return _parentId;
    }

    /**
     * get keytype, refers to ListEntryType class
     * @return key type
     */
    public SchemaKeyRecords.ListEntryKey.ListEntryType getKeyType() {
        return _keyType;
    }

    /**
     * write list entry of the entry or not
     * @return insert list entry or not
     */
    public boolean isInsertListEntry() {
        return _insertListEntry;
    }

    /**
     * whether an existing item is ignored
     * @return ignore if item exists or not
     */
    public boolean ignoreIfExist() {
        return _ignoreIfExist;
    }

    /**
     * 
     * @return parent entry's home zone
     */
    public String getParentOwnerZone() {
        return _parentOwnerZone;
    }
}
