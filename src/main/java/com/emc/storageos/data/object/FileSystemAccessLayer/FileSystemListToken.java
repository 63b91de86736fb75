/*
 * Holds a list position as a key type plus a path of names, and walks it level by level while
 * collecting a separate context of visited names. The constructor splits a string of the form
 * type:path at the first colon, normalizes the path and drops empty names; the level index picks
 * the current name, and getContextPath joins the context with slashes. The copy constructor
 * duplicates both lists so a copy can advance on its own.
 */
package com.emc.storageos.data.object.FileSystemAccessLayer;

import com.emc.storageos.data.object.impl.file.directoryTable.DirectoryTableKey.KeyType;

import java.util.ArrayList;
import java.util.List;

public class FileSystemListToken {
    private List<String> _tokens;
    private int _level;
    private List<String> _context;

    // directory entries are assumed when no token is given
    private KeyType _keyType = KeyType.FSNS_DIR_ENTRY;

    public FileSystemListToken(String tokenPath) {
        _tokens = new ArrayList<>();
        _level = 0;
        _context = new ArrayList<String>();
        if (tokenPath != null) {
            // The limit of 2 keeps any later colons inside the path part, so "T:a:b/c" gives type
            // "T" and the names "a:b" and "c".
            String[] items = tokenPath.split(":", 2);
            _keyType = KeyType.getTypeFromString(items[0]);
            String[] names = FileSystemPathParser.normalizePath(items[1]);
            for (String name : names) {
                if (!name.isEmpty()) {
                    _tokens.add(name);
                }
            }
        }
    }

    public FileSystemListToken(FileSystemListToken token) {
        _tokens = new ArrayList<String>(token._tokens);
        _level = token.getLevel();
        _context = new ArrayList<String>(token._context);
        _keyType = token.getKeyType();
    }

    /**
     * Returns null once the level passes the last name, for example level 2 with two names.
     */
    public String getLevelToken() {
        if (_level < 0 || _level >= _tokens.size()) {
            return null;
        }
        return _tokens.get(_level);
    }

    public void extendContext(String name) {
        _context.add(name);
    }

    public void setLevelToken(String levelToken) {
        if (_level >= 0 && _level < _tokens.size()) {
            _tokens.set(_level, levelToken);
        }
    }

    public void incrementLevel() {
        ++_level;
    }

    public int getLevel() {
        return _level;
    }

    /**
     * True only while another name follows the current level: with two names, level 0 gives true
     * and level 1 gives false.
     */
    public boolean hasNextLevel() {
        return _level < _tokens.size() - 1;
    }

    public String getContextPath() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _context.size(); ++i) {
            sb.append(_context.get(i));
            if (i < _context.size() -1) {
               sb.append("/"); 
            }            
        }
        return sb.toString();
    }

    public KeyType getKeyType() {
        return _keyType;
    }
}
