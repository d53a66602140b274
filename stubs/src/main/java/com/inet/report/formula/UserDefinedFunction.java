/*
 * Stand-in for the report engine's UserDefinedFunction: a class whose public methods a report
 * formula can call by name. Registered in the ServerPluginManager; the engine stand-in
 * (com.inet.report.Engine#callFunction) calls them.
 */
package com.inet.report.formula;

/**
 * Marks a class whose public methods are functions of the report formulas.
 */
public interface UserDefinedFunction {
}
