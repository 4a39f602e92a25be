package jaltetro.convenienthttp;

/**
 * Receives the progress codes (10 to 200) that ConvenientHTTP reports while a request runs.
 */
public interface HTTPStatusListener
{
  public void statusUpdated(int currentStatus);
}
