/*
 * Reads device rows from an external JDBC database and turns them into helpdesk assets. The
 * constructor opens the foreign connection, replaceOwnKey and doImport read through it, and
 * cleanup closes it, so cleanup must come last. doImport selects either the mapped columns of a
 * table or the result of a stored procedure. It converts each row with getRowData, validates it
 * with checkDbData and then, in preview mode, hands rows to a RowAddedListener; otherwise it
 * writes them through putInDB in batches of 50. Created and updated assets add to the inherited
 * newImports and updates counters, and every row read adds to available.
 */
package srv.automatic.deviceimport;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import srv.automatic.GeraeteImporter;
import srv.automatic.UserImporter;

public class DbDeviceImporter extends AbstractDeviceImporter
{
    /**
     * Foreign source connection, shared by replaceOwnKey and doImport; cleanup closes it and sets
     * it to null, so the instance cannot be used after cleanup.
     */
    private Connection fremdC = null;

    /**
     * Create an instance of Importer for Database.
     * 
     * @param dbConn
     * @throws SQLException
     */
    public DbDeviceImporter(DatabaseConfigInfo dbConn) throws SQLException
    {
        // The connection comes from UserImporter.getConnection with the given database settings;
        // an SQLException there aborts construction.
        fremdC = UserImporter.getConnection(dbConn);
    }

    /**
     * @see srv.automatic.deviceimport.AbstractDeviceImporter#replaceOwnKey(java.util.HashMap, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Argument strings are quoted")
    public HashMap<String, Integer> replaceOwnKey(HashMap<String, Integer> userHm, String table, String keySpalte, String userIdSpalte, String filter)
            throws DeviceImportingException
    {
        Statement st = null;
        ResultSet rs = null;

        try
        {
            // A source named "Procedure: X" runs X as a stored procedure call, and no column list
            // is built. Its result set must still contain columns named keySpalte and
            // userIdSpalte, because the loop below reads them by name.
            if (table.startsWith("Procedure: "))
            {
                table = table.substring("Procedure: ".length());
                CallableStatement stm = fremdC.prepareCall("{call " + table + "}");
                st = stm;
                rs = stm.executeQuery();
            }
            else
            {
                st = fremdC.createStatement();
                // Names are wrapped in the database's identifier quote string. For example, with
                // quote " and key ID, user USER and table T, the query is Select "ID", "USER" From
                // "T".
                String qS = fremdC.getMetaData().getIdentifierQuoteString();
                String statement = "Select " + qS + keySpalte + qS + ", " + qS + userIdSpalte + qS + " From " + qS + table + qS;
                logger.debug("STATEMENT: " + statement);
                rs = st.executeQuery(statement);
            }

            HashMap<String, Integer> newHm = new HashMap<String, Integer>();

            while (rs.next())
            {
                String key = rs.getString(keySpalte);
                String userName = rs.getString(userIdSpalte);

                logger.debug("KEY: " + key + " USERNAME: " + userName);

                // Rows with a null key or a blank user name are skipped without being counted.
                if (key != null && userName != null && !userName.trim().isEmpty())
                {
                    // leading/trailing spaces removed in trim()
                    key = key.trim();
                    // The user name is normalized with GeraeteImporter.normalizeName before the
                    // lookup, so userHm must be keyed the same way; names without a match are
                    // dropped silently.
                    Integer userid = userHm.get(GeraeteImporter.normalizeName(userName));
                    if (userid != null)
                    {
                        // A key seen again with the same user id is accepted. A key seen with a
                        // different user makes putKontrolle throw IllegalStateException, which is
                        // not an SQLException and therefore passes the catch below unchanged.
                        putKontrolle(newHm, key, userid);
                    }
                }
            }

            return newHm;
        }
        catch (SQLException exc)
        {
            logger.error(exc);
            throw new DeviceImportingException(exc);
        }
        finally
        {
            // Closing is best effort: catching Throwable also absorbs the NullPointerException
            // when the query failed before rs or st was assigned, so the original result or
            // exception reaches the caller.
            try
            {
                rs.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * @see srv.automatic.deviceimport.AbstractDeviceImporter#doImport
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "input strings are quoted")
    public List<Map<String, String>> doImport(DataImportJob dataImportJob,
                                              HashMap<String, Integer> userHm,
                                              Connection conHD,
                                              DeviceImportConfigInfo importConfig,
                                              String name,
                                              String filter,
                                              int newVersID,
                                              int gerTyp,
                                              MappingHandler mappingHandler,
                                              String nameRef,
                                              boolean indirekt,
                                              RowAddedListener rowAddedListener) throws Exception
    {
        Statement st = null;
        ResultSet rs = null;
        try
        {
            String qS = fremdC.getMetaData().getIdentifierQuoteString();
            String importTabelle = importConfig.getImportSource();

            // A null or blank unique identifier disables matching against existing assets, and
            // then putInDB creates or updates nothing.
            String identString = importConfig.getUniqueIdent() == null ? "" : importConfig.getUniqueIdent().trim();
            boolean uniqueIdentAvailable = identString.length() > 0;
            List<String> additionalNames = new ArrayList<>();
            // Besides the mapped columns, the query also selects the user name column (unless
            // users are ignored) and the unique identifier column, so that both can be read from
            // buffer.
            if (!importConfig.isIgnoreUser())
            {
                additionalNames.add(nameRef);
            }
            if (uniqueIdentAvailable)
            {
                additionalNames.add(identString);
            }
            // requiredDataColumns are the plain mapping columns that fill rowData.
            // selectionColumns are the distinct source names, including the additional ones, and
            // form the select list and the columns getRowData reads.
            ArrayList<MappingHandler.MappedColumn> requiredDataColumns = mappingHandler.getListOfColumnsToSelect( new String[0] );
            List<String> selectionColumns = getSelectionColumns(mappingHandler, additionalNames.toArray(new String[additionalNames.size()]));
            // The procedure path ignores the filter and the selection list; its result set must
            // still contain every name in selectionColumns, because getRowData calls findColumn on
            // each one.
            if (importTabelle != null && importTabelle.startsWith("Procedure: "))
            {
                importTabelle = importTabelle.substring("Procedure: ".length());
                CallableStatement stm = fremdC.prepareCall("{call " + importTabelle + "}");
                st = stm;
                rs = stm.executeQuery();
            }
            else
            {
                st = fremdC.createStatement();
                String selectString = createSelectString(filter, importTabelle, qS, selectionColumns);
                logger.debug("SELECTSTRING: " + selectString);
                rs = st.executeQuery(selectString);
            }

            ArrayList<SourceData> data = new ArrayList<>();
            // Reused for every row and overwritten column by column. It holds the untruncated
            // trimmed value of each selected source column and supplies the user name and unique
            // key, which need not be mapped fields.
            HashMap<String, String> buffer = new HashMap<>();
            while (rs.next())
            {
                Map<String,String> rowData = getRowData(rs, requiredDataColumns, selectionColumns, buffer);
                // available is raised for every row and lowered again only for the two early
                // rejections below. For example, with 3 rows, one all empty and one failing
                // checkDbData, available ends at 2.
                available++;
                // getRowData turns nulls into "", so this catches rows with no mapped content. An
                // empty rowData, where no column is mapped, also matches, because allMatch on no
                // values is true.
                if (rowData.values().stream().allMatch(v -> v == null || v.isEmpty()))
                {
                    logger.debug("row contains only null values");
                    dataImportJob.incrementErrorsCount();
                    available--;
                    continue;
                }
                dataImportJob.incrementDataCount();
                
                SourceData sd = new SourceData();
                sd.deviceData = rowData;
                
                String uname = buffer.get(nameRef);

                // Unless users are ignored, a row needs a non-blank user name and is otherwise
                // counted as an error.
                if (!importConfig.isIgnoreUser() && (uname == null || uname.trim().isEmpty()))
                {
                    logger.debug("row has empty user name");
                    dataImportJob.incrementErrorsCount();
                    available--;
                    continue;
                }
                // The keys of an indirect mapping are the trimmed keys of the reference table (replaceOwnKey), so they are
                // looked up unchanged, as LdapDeviceImporter does.
                sd.userid = userHm.get(indirekt ? uname : GeraeteImporter.normalizeName(uname));
                // The unique key is the trimmed value of the identifier column; checkDbData
                // rejects it if it is empty.
                if (uniqueIdentAvailable)
                {
                    sd.uniqueKey = buffer.get(identString);
                }

                // A rejected row is not added, but in preview mode the listener below is still
                // called, with the unchanged accepted count.
                if (checkDbData(dataImportJob, available, rowData, userHm, sd, indirekt, uniqueIdentAvailable, importConfig.isIgnoreUser()))
                {
                    data.add(sd);
                }
                // Nur dann sollen die Daten aus der DB gespeichert werden, wenn keine Beispiel Liste angefordert wurde
                if(rowAddedListener == null)
                {
                    // In import mode, accepted rows are flushed every 50 entries to limit memory
                    // use; the remaining rows are flushed after the loop.
                    if (data.size() == 50)
                    {
                        putInDB(dataImportJob,conHD, name, data, importConfig.getGerTyp(), uniqueIdentAvailable, newVersID, importConfig.isIgnoreUser());
                        data.clear();
                    }
                }
                else
                {
                    // In preview mode nothing is written: the listener receives the number of
                    // accepted rows and returns true to stop reading.
                    if (rowAddedListener.finishedWithRowCount(data.size()))
                    {
                        break;
                    }
                }
            }
            // Preview mode returns the accepted rows formatted by createEntrys, keyed by field
            // labels and with dates rendered; import mode returns null.
            if(rowAddedListener != null)
            {
                List<Map<String, String>> exampleBuffer = new ArrayList<>();
                for(SourceData sd : data)
                {
                    exampleBuffer.add(sd.deviceData);
                }
                return createEntrys(exampleBuffer, requiredDataColumns);
            }
            putInDB(dataImportJob,conHD, name, data, importConfig.getGerTyp(), uniqueIdentAvailable, newVersID, importConfig.isIgnoreUser());
            
            return null;
        }
        catch (Exception e)
        {
            // The exception is logged and rethrown unchanged, after the finally block closes the
            // result set and statement.
            logger.error(e);
            throw e;
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable t)
            {
            }
        }

    }

    /**
     * Insert/Update von Data in die DB.
     * 
     * @param dataImportJob
     * 
     * @param conHD
     * @param name
     * @param data
     * @param vergleichen
     * @param newVersID
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "internally created statement")
    private void putInDB(DataImportJob dataImportJob, Connection conHD, String name, ArrayList<SourceData> data, int gerType, boolean vergleichen, int newVersID, boolean ignoreUserAndLocation) throws Exception
    {
        // An empty batch is skipped, for example on the final flush after an exact multiple of 50
        // rows.
        if (data.isEmpty())
        {
            return;
        }

        if (vergleichen)
        {
            // Search, create and update run inside a privileged user scope that try-with-resources
            // closes after the batch.
            try (UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                AssetManager manager = AssetManager.getInstance();

                final IndexSearchEngine<GUID> searchEngine = manager.getSearchEngine();
                for (SourceData entry : data)
                {
                    Map<String,String> deviceData = entry.deviceData;

                    final AndSearchExpression and = new AndSearchExpression();
                    // An existing asset is found by import name plus unique key, so the same key
                    // under another import name matches a different asset.
                    and.add(new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals, name));
                    and.add(new SearchCondition(AssetFields.FIELD_IMPORTED_FROM_COLUMN.getKey(), SearchCondition.SearchTermOperator.Equals, entry.uniqueKey));
                    final SearchCommand command = new SearchCommand(and);

                    Set<GUID> results = searchEngine.simpleSearch(command);
                    Integer userid = entry.userid;
                    // Without a resolved user the entry is only logged, unless users are ignored;
                    // it is not counted as an error.
                    if(userid == null && !ignoreUserAndLocation)
                    {
                        HDLogger.error("userid null for entry with unique id: " + entry.uniqueKey);
                        continue;
                    }
                    
                    // The location is parsed from the mapped location value. Integer.valueOf
                    // throws NumberFormatException for null or non-numeric text, which leaves
                    // gebID null; createAssetDataFromData takes the location only from gebID.
                    String locationString = deviceData.get(AssetFields.FIELD_LOCATION.getKey());
                    Integer gebID = null;
                    try
                    {
                        gebID = Integer.valueOf(locationString);
                    }
                    catch(NumberFormatException nf)
                    {
                        // no valid location, keep null
                    }
                    
                    if (results.isEmpty())
                    {
                        try
                        {
                            // The owner comes from userid, the location from gebID and the
                            // imported flag from newVersID; the other fields come from the mapped
                            // row values.
                            MutableAssetData dataToSet = createAssetDataFromData(name, gerType,deviceData,entry.uniqueKey,userid,gebID,newVersID);
                            // an empty asset is not created
                            if(dataToSet.getIncludedFields().size() > 1)
                            {
                                manager.createAsset(dataToSet, Collections.emptyList(), true);
                                // Both the job counter and the inherited newImports rise, and
                                // getResultStatisticMessage later copies newImports into the job.
                                dataImportJob.incrementAddedCount();
                                newImports++;
                            }
                        }
                        catch (Exception exc)
                        {
                            HDLogger.error(exc);
                            dataImportJob.incrementErrorsCount();
                        }
                    }
                    else if (results.size() == 1)
                    {
                        // Exactly one match is updated in place; if that asset is archived, it is
                        // unarchived first.
                        GUID g = results.stream().findFirst().get();
                        try
                        {
                            MutableAssetData dataToSet = createAssetDataFromData(name, gerType,deviceData,entry.uniqueKey,userid,gebID,newVersID);
                            if(manager.getAsset(g).isArchived())
                            {
                                manager.unarchiveAsset(g);
                            }
                            manager.updateAsset(g, dataToSet, Collections.emptyList(), true);
                            dataImportJob.incrementUpdatedCount();
                            updates++;
                        }
                        catch (Exception exc)
                        {
                            HDLogger.error(exc);
                            dataImportJob.incrementErrorsCount();
                        }
                    }
                    else
                    {
                        // An ambiguous match is neither created nor updated and does not add to
                        // the error count.
                        HDLogger.error("more than one device found for unique id: " + entry.uniqueKey);
                    }
                }
            }
        }
        
    }
    
    /**
     * Builds one row of mapped values keyed by internal column name. Non-date values are trimmed
     * and null becomes "". DATE and TIMESTAMP columns become their epoch milliseconds as text, for
     * example a timestamp whose getTime() is 1500 becomes "1500", which createEntrys formats back
     * for date fields.
     */
    private Map<String, String> getRowData(ResultSet rs,
                                           ArrayList<MappingHandler.MappedColumn> requiredDataColumns,
                                           List<String> selectionColumns,
                                           HashMap<String, String> buffer) throws SQLException
    {
        Map<String, String> rowData = new HashMap<>();

        ResultSetMetaData metaData = rs.getMetaData();
        for (String column : selectionColumns)
        {
            int index = rs.findColumn(column);
            int type = metaData.getColumnType(index);

            String value;
            if (type != Types.TIMESTAMP && type != Types.DATE)
            {
                value = rs.getString(column);
                if (value != null)
                {
                    value = value.trim();
                }
                else
                {
                    value = "";
                }
            }
            else
            {
                Timestamp date = rs.getTimestamp(column);
                if (date != null)
                {
                    value = String.valueOf(date.getTime());
                }
                else
                {
                    value = "";
                }
            }

            // buffer gets the value before any per-mapping truncation, so user name and unique key
            // are never shortened.
            buffer.put(column, value);

            for (MappingHandler.MappedColumn requiredDataColumn : requiredDataColumns)
            {
                String sourceColumnName = requiredDataColumn.getSourceColumnName();
                if(sourceColumnName != null && sourceColumnName.equals(column))
                {
                    String assetKeyName = requiredDataColumn.getInternalColumnName();
                    String mappedValue = value;
                    // For example, with a maximum length of 5, "ABCDEFGH" is stored as "ABCDE" for
                    // this mapping only.
                    if(mappedValue != null && mappedValue.length() > requiredDataColumn.getMaxValueLength())
                    {
                        // Only this mapping gets the truncated form. Later mappings of the same
                        // column start again from the full value and apply their own limits.
                        mappedValue = mappedValue.substring(0,requiredDataColumn.getMaxValueLength());
                    }
                    rowData.put(assetKeyName, mappedValue);
                }
            }
        }
        return rowData;
    }

    /**
     * Collects the distinct, non-null, non-empty source column names in mapping order, because one
     * source column may be mapped to several fields and must be selected only once.
     */
    private static List<String> getSelectionColumns(MappingHandler mappingHandler, String[] addNames)
    {
        List<MappingHandler.MappedColumn> toSelect = mappingHandler.getListOfColumnsToSelect(addNames);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < toSelect.size(); i++)
        {
            String colName = toSelect.get(i).getSourceColumnName();
            if (colName != null && !names.contains(colName) && !"".equals(colName))
            {
                names.add(colName);
            }
        }
        return names;
    }

    /**
     * Needs at least one column and a non-null filter. A non-empty filter is appended verbatim
     * after Where; an empty one adds no clause.
     */
    private static String createSelectString(String filter, String importTabelle, String qS, List<String> toSelect)
    {
        String selectString = "Select " + qS + toSelect.get(0) + qS;
        for (int i = 1; i < toSelect.size(); i++)
        {
            selectString += ", " + qS + toSelect.get(i) + qS;
        }

        selectString += " From " + qS + importTabelle + qS;

        if (filter.length() > 0)
        {
            selectString = selectString + " Where " + filter;
        }

        return selectString;
    }

    /**
     * @see srv.automatic.deviceimport.AbstractDeviceImporter#cleanup()
     */
    @Override
    public void cleanup()
    {
        // Errors while closing are ignored; nulling fremdC leaves the importer unusable for
        // further reads.
        try
        {
            fremdC.close();
        }
        catch (Throwable t)
        {
        }
        fremdC = null;
    }

    /**
     * Definierte Daten prüfen.
     * 
     * @param dataImportJob the import job
     * @param debugCounter row number for logging
     * @param rowData the row data
     * @param userHm Hashmap
     * @param sd SourceData
     * @param indirekt boolean
     * @param uniqueTest ob Geräte anhand eindeutiger ID zuordenbar sind
     * @param ignoreUser whether the user is ignored
     * @return boolean true wenn Prüfung ok
     */
    private boolean checkDbData(DataImportJob dataImportJob, int debugCounter, Map<String,String> rowData,HashMap<String, Integer> userHm, SourceData sd, boolean indirekt, boolean uniqueTest, boolean ignoreUser)
    {
        
        // The checks run in order: user, unique key, name. A missing user is only logged, a
        // missing unique key counts as a duplicate, and a missing name counts as an error; each
        // failure stops at the first check that fails.
        Integer userid = sd.userid;
        if (userid == null && !ignoreUser)
        {
            logger.warn("Row " + debugCounter + " no Userid!"); 
            return false;
        }
        if (uniqueTest && (sd.uniqueKey == null || sd.uniqueKey.isEmpty()))
        {
            logger.warn("Row " + debugCounter + " no reference: " + sd.uniqueKey);
            dataImportJob.incrementDuplicatesCount();
            return false;
        }
        String name = rowData.get(AssetFields.FIELD_NAME.getKey());
        if(name == null || name.isEmpty())
        {
            logger.error("Row " + debugCounter + " no Name" );
            dataImportJob.incrementErrorsCount();
            return false;
        }
        
        return true;
    }

    /**
     * Per-row holder: the resolved user id (null if not found), the unique key from buffer and the
     * mapped values that putInDB and the preview use.
     */
    private class SourceData
    {
        private Integer userid;
        private String uniqueKey;
        private Map<String,String> deviceData;
    }
}
