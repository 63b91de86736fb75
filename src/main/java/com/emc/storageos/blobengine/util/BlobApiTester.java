/*
 * Drives a manual smoke test of ClientAPIWrapper calls. startTest reads a fixed command file line
 * by line, and evalCommand splits each line on single spaces and sends it to one test method
 * chosen by its number. Each test turns the tokens into wrapper arguments and logs the returned
 * result and error at warn level. Tokens 1 to 3 pass through read, so the words empty and null can
 * be given; token 4 becomes a Credential. An exception other than IOException thrown while
 * handling a line leaves readCommandsFromFile, and the remaining lines are not run.
 */
package com.emc.storageos.blobengine.util;

import com.emc.storageos.blobengine.types.Result;
import com.emc.storageos.data.object.FileSystemAccessLayer.FileSystemAccessCommonStructure;
import com.emc.storageos.data.object.request.ObjectReadResponse;
import com.emc.storageos.data.object.utils.Credential;
import com.emc.storageos.data.object.utils.Pair;
import com.emc.storageos.nfs.common.nfs.ClientAPIWrapper;
import com.emc.storageos.objcontrol.object.shared.acl.Acl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobApiTester {

    private static final Logger _log = LoggerFactory.getLogger(BlobApiTester.class);
    /**
     * The command file: one command per line.
     */
    public static final String COMMAND_FILE = "/opt/storageos/conf/test";
    private ClientAPIWrapper clientAPIWrapper;
    /**
     * Reader over the command file, held in a field so the finally block in readCommandsFromFile
     * can close it on every path, including when an exception leaves the loop early.
     */
    BufferedReader br;

    public BlobApiTester(ClientAPIWrapper clientAPIWrapper) {
        this.clientAPIWrapper = clientAPIWrapper;
    }

    /**
     * Runs every line of COMMAND_FILE through evalCommand in file order. A missing file or a read
     * error is logged and ends the run without being rethrown.
     */
    public void readCommandsFromFile() {
        try {
            br = new BufferedReader(new FileReader(COMMAND_FILE));
            String command;
            // readLine returns null at end of file, which ends the loop. An empty line still
            // reaches evalCommand, where parsing its empty first token throws
            // NumberFormatException.
            while ((command = br.readLine()) != null) {
                this.evalCommand(command);
            }
            br.close();
        } catch (FileNotFoundException e) {
            _log.error("Cannot read file FileNotFoundException : {}", e);
        } catch (IOException e) {
            _log.error("Cannot read file IOException : {}", e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    _log.error("Cannot close file IOException : {}", e);
                }
            }
        }
    }

    // The first token selects the test, the remaining tokens are its parameters.
    public void evalCommand(final String line) {
        // Splitting on a single space turns two adjacent spaces into an empty token, which read
        // passes on as the empty string. Trailing empty tokens are dropped, so a line that is too
        // short makes the test method throw ArrayIndexOutOfBoundsException.
        final String[] coms = line.split(" ");

        // A non-numeric first token throws NumberFormatException. A number outside 0 to 7 matches
        // no branch, and the line is silently ignored.
        int commandInt = Integer.parseInt(coms[0]);
        if (commandInt == 0) {
            this.testBlobHandle(coms);
        }
        if (commandInt == 1) {
            this.testGetPathByHandle(coms);
        }
        if (commandInt == 2) {
            this.testGetAllSystemMetadata(coms);
        }
        if (commandInt == 3) {
            this.testGetAllSystemMetadatabyHandle(coms);
        }
        if (commandInt == 4) {
            this.testReadFile(coms);
        }
        if (commandInt == 5) {
            this.testReadFileByHandle(coms);
        }
        if (commandInt == 6) {
            this.testListDir(coms);
        }
        if (commandInt == 7) {
            this.testGetAclByHandle(coms);
        }

    }

    // "empty" and "null" stand for the empty string and null.
    public String read(final String param) {
        if (param.equalsIgnoreCase("empty")) {
            return "";
        }
        if (param.equalsIgnoreCase("null")) {
            return null;
        }
        return param;
    }

    /**
     * Accepts only a decimal int and throws NumberFormatException otherwise, including for the
     * words empty and null that read maps.
     */
    public int readInt(String param) {
        return Integer.parseInt(param);
    }


    /**
     * Entry point for a test run; every command runs synchronously on the calling thread.
     */
    public void startTest() {
        readCommandsFromFile();
    }

    /**
     * Command 1. The header is logged first, then tokens 1 to 3 go through read and token 4
     * becomes the credential. A line with fewer than five tokens throws
     * ArrayIndexOutOfBoundsException before the wrapper is called.
     */
    public void testGetPathByHandle(final String[] params) {
        printHeader("GetPathByHandle", params);
        Result<String> result = clientAPIWrapper.GetPathByHandle(read(params[1]), read(params[2]), read(params[3]),
                getCredential(params[4]));
        _log.warn("GetPathByHandle {} {}", result.result(), result.error());

    }

    /**
     * Command 0, with the same five-token layout as testGetPathByHandle.
     */
    public void testBlobHandle(final String[] params) {
        printHeader("GetBlobHandle", params);
        Result<String> result = clientAPIWrapper.GetBlobHandle(read(params[1]), read(params[2]), read(params[3]),
                getCredential(params[4]));
        _log.warn("GetBlobHandle {} {}", result.result(), result.error());

    }

    /**
     * Commands 2, 3 and 7 use that same five-token layout and differ only in the wrapper call and
     * the result type they log.
     */
    public void testGetAllSystemMetadata(final String[] params) {
        printHeader("GetSystemMetadata", params);
        final Result<Map<String, String>> metadataResult = clientAPIWrapper.GetSystemMetadata(read(params[1]),
                read(params[2]), read(params[3]),
                getCredential(params[4]));
        _log.warn("GetSystemMetadata {} {}", metadataResult.result(), metadataResult.error());
    }


    public void testGetAllSystemMetadatabyHandle(final String[] params) {
        printHeader("GetAllSystemMetadatabyHandle", params);
        final Result<Map<String, String>> metadataResult = clientAPIWrapper
                .GetSystemMetadataByHandle(read(params[1]), read(params[2]), read(params[3]),
                        getCredential(params[4]));
        _log.warn("GetAllSystemMetadatabyHandle {} {}", metadataResult.result(), metadataResult.error());
    }

    public void testGetAclByHandle(final String[] params) {
        printHeader("GetAcl", params);
        final Result<Acl> metadataResult = clientAPIWrapper.GetAclByHandle(read(params[1]), read(params[2]),
                read(params[3]), getCredential(params[4]));
        _log.warn("GetAcl {} {}", metadataResult.result(), metadataResult.error());
    }


    /**
     * Command 6 adds token 5 through read and token 6 through readInt, so a line needs seven
     * tokens, e.g. "6 a b c user x 10".
     */
    public void testListDir(final String[] params) {
        printHeader("ListDir", params);
        final Result<FileSystemAccessCommonStructure.ListDirectoryResponse> metadataResult = clientAPIWrapper.ListDirectory(read(params[1]),
                read(params[2]), read(params[3]),
                getCredential(params[4]), read(params[5]),readInt(params[6]));
        _log.warn("ListDir {} {}", metadataResult.result(), metadataResult.error());
        _log.warn("ListDir {} ", metadataResult.result().directoryEntryList.size());
        _log.warn("ListDir {}", metadataResult.result().directoryEntryList);
    }

    /**
     * Command 5 passes null for the five middle arguments and tokens 5 and 6 as ints. It logs the
     * first ObjectReadResponse, then copies that response's StreamingOutput into memory to log its
     * bytes as text.
     */
    public void testReadFileByHandle(final String[] params) {
        printHeader("ReadFileByHandle", params);
        final Result<Pair<List<ObjectReadResponse>,Boolean>> readResult = this.clientAPIWrapper.readBlobByHandle(
                read(params[1]),
                read(params[2]),
                read(params[3]),
                getCredential(params[4]),
                null,
                null, null, null, null,
                readInt(params[5]), readInt(params[6]));
        _log.warn("ReadFileBH {} {}", readResult.result(), readResult.error());
      _log.warn("ReadFileBH1 {} {}", readResult.result().getLeft(), readResult.result().getRight());
      _log.warn("ReadFileBH2 {} ", readResult.result().getLeft().size());
      _log.warn("ReadFileBH3 {} ", readResult.result().getLeft().get(0));
      _log.warn("ReadFileBH4 {} ", readResult.result().getLeft().get(0).getSmdMap());
      _log.warn("ReadFileBH5 {} ", readResult.result().getLeft().get(0).getStreamingOutput());

      // Only the stream copy is guarded. An exception from writing the output is logged, and the
      // method returns normally so the next command still runs.
      try {
        StreamingOutput so = readResult.result().getLeft().get(0).getStreamingOutput();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        so.write(baos);
        byte[] readData = baos.toByteArray();
        baos.close();
        // new String decodes the bytes with the platform default charset.
        _log.warn("ReadFileBH6 data : {} ", new String(readData));
      }catch(Exception e){
        _log.error("Unable to read : ",e);
      }

    }


    /**
     * Command 4 works the same way as testReadFileByHandle but calls readBlob instead of
     * readBlobByHandle.
     */
    public void testReadFile(final String[] params) {
        printHeader("ReadFile", params);
        final Result<Pair<List<ObjectReadResponse>,Boolean>> readResult = this.clientAPIWrapper.readBlob(
                read(params[1]),
                read(params[2]),
                read(params[3]),
                getCredential(params[4]),
                null,
                null, null, null, null,
                readInt(params[5]), readInt(params[6]));
        _log.warn("ReadFile {} {}", readResult.result(), readResult.error());
        _log.warn("ReadFile1 {} {}", readResult.result().getLeft(), readResult.result().getRight());
        _log.warn("ReadFile2 {} ", readResult.result().getLeft().size());
        _log.warn("ReadFile3 {} ", readResult.result().getLeft().get(0));
        _log.warn("ReadFile4 {} ", readResult.result().getLeft().get(0).getSmdMap());
        _log.warn("ReadFile5 {} ", readResult.result().getLeft().get(0).getStreamingOutput());

        try {

            StreamingOutput so = readResult.result().getLeft().get(0).getStreamingOutput();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            so.write(baos);
            byte[] readData = baos.toByteArray();
            _log.warn("ReadFileBH6 data : {} ", new String(readData));
            baos.close();
        }catch(Exception e){
            _log.error("Unable to read : ",e);
        }
    }

    /**
     * SLF4J renders an array argument element by element, so for the command line "1 a b c user"
     * the log shows [1, a, b, c, user].
     */
    public void printHeader(String name, final String[] params) {
        _log.warn("Testing {} : {}", name, params);
    }

    /**
     * The token reaches this method without going through read, so the word null becomes a
     * Credential named "null". A null or empty name, such as an empty token from a double space,
     * uses the three-argument constructor with true instead. Each Credential gets its own new,
     * empty HashSet.
     */
    public Credential getCredential(final String name) {
        if (name == null || name.isEmpty()) {
            return new Credential("", new HashSet<String>(), true);
        }
        return new Credential(name, new HashSet<String>());
    }

}
