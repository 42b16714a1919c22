/*
 * Holds per-extraction settings, a proxy group name, which VideoExtractorManager places in a
 * thread-local for the length of one extractWith call. Equality and hashing depend only on
 * proxyGroup, with null equal to null.
 */
package app.video.extractor;

public class ExtractContext {
    private String proxyGroup;

    public boolean canEqual(Object other){
        return other instanceof ExtractContext;
    }

    public boolean equals(Object other){
    if (other==this){
      return true;
    }
      if (!(other instanceof ExtractContext)){
        return false;
      }
      
      ExtractContext otherContext=(ExtractContext)other;
      // Letting the other side veto through canEqual means a subclass that overrides it can refuse
      // equality with a plain ExtractContext, keeping equals symmetric.
      if (!otherContext.canEqual(this)){
        return false;
      }
      String str1=getProxyGroup();
      String str2=otherContext.getProxyGroup();
      if (str1==null){
        if (str2!=null) {
            return false;
        }
      }else if (!str1.equals(str2)){
        return false;
      }
      return true;
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode(){
      String str=getProxyGroup();
      // A null group hashes to 31.
      int i=31+(str==null ? 0: str.hashCode());
      return i;
    }

    /**
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString(){
      return "ExtractContext(proxyGroup=" + getProxyGroup()+")";
    }
    
    public String getProxyGroup(){
      return this.proxyGroup;
    }

    public void setProxyGroup(String proxyGroup){
      this.proxyGroup = proxyGroup;
  }
}
