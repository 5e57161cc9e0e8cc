/*
 * Reports how many processors the Java runtime says are available.
 */
package app.system;

final class CpuInfo {
    static int getProcessorCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
