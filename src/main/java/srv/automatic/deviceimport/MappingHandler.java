package srv.automatic.deviceimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Handels the mapping from data source to Asset data.
 */
public class MappingHandler
{
  /**
   * Mapped columns from data source key to database key.
   */
  private final Map<String, String> mappedColumns;

  /**
   * Create a new instance.
   *
   * @param mappedColumns the mapped columns from data source key to database key.
   */
  public MappingHandler( Map<String, String> mappedColumns )
  {
    // The map is kept by reference, so later changes to it show up in every later call.
    this.mappedColumns = mappedColumns;
  }

  /**
   * @see #getListOfColumnsToSelect(String[])
   *
   * @return the columns.
   */
  protected List<MappedColumn> getMappedColumns()
  {
    // This is the same as getListOfColumnsToSelect with no additional columns.
    return getListOfColumnsToSelect( new String[0] );
  }

  /**
   * Get the column that must be imported.
   *
   * @param additionals additional column names to fetch from source
   *
   * @return the column than must be imported
   */
  @Nonnull
  protected ArrayList<MappedColumn> getListOfColumnsToSelect( @Nonnull String[] additionals )
  {
    ArrayList<MappedColumn> list = new ArrayList<>();
    int internalKey = -1;
    for( int i = 0; i < additionals.length; i++ )
    {
      // Additional columns have no internal name and a 100-character limit. Their model indices
      // run negative: two additionals get -1 and -2.
      list.add( new MappedColumn( null, additionals[i], internalKey--, 100 ) );
    }
    // The counter starts at 0, so mapped columns never share an index with additionals. With three
    // mappings they get 0, 1 and 2, in the map's iteration order.
    AtomicInteger i = new AtomicInteger( 0 );
    ArrayList<MappedColumn> collected = mappedColumns.entrySet()
        .stream()
        .map( e -> new MappedColumn( e.getKey(), e.getValue(), i.getAndIncrement(), 100 ) )
        .collect( Collectors.toCollection( ArrayList::new ) );
    list.addAll( collected );
    return list;
  }

  /**
   * Data mapped model with all information.
   * <p>
   * Internal using.
   */
  protected class MappedColumn
  {
    /**
     * Model column index of the column.
     */
    private final int modelIndex;

    /**
     * Max value length for the value.
     */
    private final int maxValueLength;

    /**
     * Internal key of the source column.
     */
    private final String internalColumnName;

    /**
     * Source column name.
     */
    private final String sourceColumnName;

    /**
     * Create a new instance.
     *
     * @param internalColumnName the internal key of the source column
     * @param sourceColumnName the source column name inside the source database
     * @param modelIndex the model column index inside the source database
     * @param maxValueLength the maximal number of characters to import.
     */
    private MappedColumn( String internalColumnName, String sourceColumnName, int modelIndex, int maxValueLength )
    {
      this.internalColumnName = internalColumnName;
      this.sourceColumnName = sourceColumnName;
      this.modelIndex = modelIndex;
      this.maxValueLength = maxValueLength;
    }

    /**
     * True, if more than one value is allowed.
     *
     * @return true, if more than one value is allowed; else false
     */
    protected boolean allowsMultiRows()
    {
      // This always returns true, so every multi-valued source attribute is joined into one value.
      return true;
    }

    /**
     * Get the max length of input source to target. If longer, cut will added.
     *
     * @return the max number of character for target.
     */
    protected int getMaxValueLength()
    {
      return maxValueLength;
    }

    /**
     * @return the internalColumnName
     */
    protected String getInternalColumnName()
    {
      return internalColumnName;
    }

    /**
     * @return the sourceColumnName
     */
    protected String getSourceColumnName()
    {
      return sourceColumnName;
    }
  }
}
