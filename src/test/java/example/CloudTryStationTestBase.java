package example;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import cloud.CloudStandIn;

/**
 * Test code only: a test class whose tests each start the try station (CloudTryStation.start) in
 * their own home on one cloud stand-in, started before the class's first test and stopped after
 * its last; the station is stopped after each test.
 */
public abstract class CloudTryStationTestBase
{
  protected static CloudStandIn cloud;

  @TempDir
  protected File home;

  @BeforeAll
  protected static void startCloud() throws Exception
  {
    cloud = CloudStandIn.start(0, 0);
  }

  @AfterAll
  protected static void stopCloud()
  {
    cloud.stop();
  }

  @AfterEach
  protected void stopStation()
  {
    CloudTryStation.stop();
  }
}
