/*
 * Base type whose before- and after-process hooks do nothing unless overridden.
 */
package app.processor;

/**
 * processor
 */

public abstract class Processor {
    public void beforeProcess(ProcessorContext context) {
    }

    public void afterProcess(ProcessorContext context) {
    }
}
