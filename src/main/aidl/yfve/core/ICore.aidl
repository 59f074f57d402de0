package yfve.core;

/**
 * Entry point of the Core service, bound with the action yfve.core.ICore.
 */
interface ICore {
    IBinder getCoreService(String serviceName);
}
