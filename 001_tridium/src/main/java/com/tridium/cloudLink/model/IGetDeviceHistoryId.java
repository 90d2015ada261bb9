package com.tridium.cloudLink.model;

import java.util.Optional;

import javax.baja.driver.history.BHistoryImport;
import javax.baja.history.HistorySpaceConnection;

/**
 * Derives the id of the device history that a history import of one kind of network reads, or
 * empty when it cannot be derived.
 */
@FunctionalInterface
public interface IGetDeviceHistoryId
{
  Optional<String> getId(HistorySpaceConnection histDbConn, BHistoryImport historyImport);
}
