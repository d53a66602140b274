package com.inet.helpdesk.core.utils;

import java.util.List;

/**
 * Runs a task for a long list in parts, for example to keep the number of ids in one SQL statement
 * below the limit of a database.
 */
public class SubListTaskExecutor
{
    /**
     * A task for a part of a list.
     * @param <T> the type of the elements
     */
    @FunctionalInterface
    public interface SubListTask<T>
    {
        /**
         * @param subList the part of the list
         * @throws Exception if the task fails
         */
        void execute( List<T> subList ) throws Exception;
    }

    /**
     * Runs the task for each part of the list, in the order of the list; the first failure stops it.
     * @param <T> the type of the elements
     * @param list the list
     * @param size the most elements of a part
     * @param task the task
     * @throws Exception the failure of the task
     */
    public <T> void executeForEachSubList( List<T> list, int size, SubListTask<T> task ) throws Exception
    {
        for( int start = 0; start < list.size(); start += size )
        {
            task.execute( list.subList( start, Math.min( start + size, list.size() ) ) );
        }
    }
}
