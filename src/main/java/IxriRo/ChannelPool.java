/*
 * Leaves picking a channel to subclasses and gives them helpers that gather the open or pending
 * channels. Before counting, each helper resumes any suspended channel whose suspension time has
 * passed. When no channel is ready, the failure stored with setFailure is thrown; if none was
 * stored, a generic cluster error is thrown instead.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;

import java.util.ArrayList;

abstract class ChannelPool {


  public abstract Channel pick(Channel[] channels, Channel prefer) throws Exception;

  protected Exception failure;


  public void setFailure(Exception e) {
    this.failure = e;
  }


  /**
   * countReady runs first so that expired suspensions are lifted before filtering, and it throws
   * rather than letting an empty list come back.
   */
  protected ArrayList<Channel> selectReady(Channel[] channels) throws Exception {
    int length = countReady(channels);
    ArrayList<Channel> result=new ArrayList<Channel>(length);
    for(int i=0; i<channels.length; i++) if(channels[i].isOpen() || channels[i].isPending()) {
      result.add(channels[i]);
    }
    return result;
  }


  protected int countReady(Channel[] channels) throws Exception {
    int count=0;
    for(int index=0; index<channels.length; index++) {
      // a suspended channel whose suspension has expired is resumed
      if(channels[index].isSuspended() && Channel.currentTime()>channels[index].suspendedUntil()) {
        channels[index].resume();
      }
      if(channels[index].isOpen() || channels[index].isPending()) {
        ++count;
      }
    }
    if(count==0) {
      if(this.failure!=null) throw this.failure; else throw SqlExceptions.fromError(new ErrorRecord(ErrorSource.CLUSTER, 0, "No more channels."), null);
    }
    return count;
  }


}
