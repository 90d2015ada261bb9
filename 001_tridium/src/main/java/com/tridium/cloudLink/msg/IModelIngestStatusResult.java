package com.tridium.cloudLink.msg;

/**
 * Result of a model ingestion status request; its content is platform specific.
 */
public interface IModelIngestStatusResult
{
}
