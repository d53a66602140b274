package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;

import java.io.Closeable;
import java.util.Stack;

import javax.annotation.Nullable;

/**
 * This class allows anyone to add any data to ReaSteps that are about to be created during this AutoClose-interface's
 * scope. After the scope is closed, no further ReaSteps are changed.
 *
 * <pre>
 * try( WithAdditionalReaStepData scope = WithAdditionalReaStepData.create( Reas.ATTRIBUTE_... , ticketId ) ) {
 *   // These new ReaSteps will automatically be created with the new attributes/fields appropriately set.
 *   ticketManager.createNewReaStep( ... );
 * }
 * // further calls to createNewReaStep(...) won't have these attributes/fields attached
 * </pre>
 */
public class WithAdditionalReaStepData implements Closeable
{
    /**
     * Scopes are kept per thread, so data set on one thread never reaches ReaSteps created on
     * another.
     */
    private static ThreadLocal<Stack<WithAdditionalReaStepData>> scopes = new ThreadLocal<>();

    private MutableReaStepData stepData;

    private WithAdditionalReaStepData( MutableReaStepData stepData )
    {
        this.stepData = stepData;
    }

    public static <T> WithAdditionalReaStepData create( ReaStepField<T> reaAttribute, T value )
    {
        MutableReaStepData data = new MutableReaStepData();
        data.put( reaAttribute, value );
        return create( data );
    }

    public static <T> WithAdditionalReaStepData create( final MutableReaStepData data )
    {
        Stack<WithAdditionalReaStepData> queue = scopes.get();
        if( queue == null )
        {
            queue = new Stack<>();
            scopes.set( queue );
            WithAdditionalReaStepData withReaStepData = new WithAdditionalReaStepData( data.copy() );
            queue.push( withReaStepData );
            return withReaStepData;
        }
        // A nested scope starts from a copy of the enclosing scope's data and puts its own data
        // over it. Example: outer {A=1} and inner {A=2, B=3} give inner {A=2, B=3}, while outer
        // stays {A=1}.
        WithAdditionalReaStepData element = queue.peek();
        WithAdditionalReaStepData withReaStepData = new WithAdditionalReaStepData( element.stepData.copy() );
        queue.push( withReaStepData );

        withReaStepData.stepData.putAll( data );
        return withReaStepData;
    }

    @Override
    public void close()
    {
        Stack<WithAdditionalReaStepData> stack = scopes.get();
        if( stack != null )
        {
            // Scopes must be closed innermost first; closing a scope that is not on top leaves the
            // stack untouched.
            if( stack.peek() == this )
            {
                stack.pop();
            }
            // Dropping the empty stack keeps a stored stack from ever being empty, so the peek in
            // getAdditionalReaStepData has an element.
            if( stack.isEmpty() )
            {
                scopes.remove();
            }
        }
    }

    /**
     * Returns null when the current thread is outside any scope.
     */
    @Nullable
    public static MutableReaStepData getAdditionalReaStepData()
    {
        Stack<WithAdditionalReaStepData> stack = scopes.get();
        if( stack != null )
        {
            // return a copy so the data of the current scope stays unchanged
            return stack.peek().stepData.copy();
        }
        return null;
    }
}
