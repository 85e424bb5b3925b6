/*
 * Pairs a feature handle with its native feature description and formats that description as one
 * line of text.
 */
package jhg.alignment.camera;

import com.sun.jna.Pointer;

import norvito.VmbFeatureInfo;

public class VimbaCameraFeature {
	
	private VmbFeatureInfo info;
	private Pointer handle;
	
	public VimbaCameraFeature(Pointer handle, VmbFeatureInfo info) {
		this.handle = handle;
		this.info = info;
	}
	
	@Override
	public String toString() {

	    StringBuilder sb = new StringBuilder();
	   
	    // Each native string field is appended only when its pointer is non-null, followed by a
	    // space; the data type is always appended last.
	    if (info.name != null)
	    	sb.append("Feature Name ").append(info.name.getString(0)).append(" ");
	    
	    if (info.displayName != null)
	    	sb.append("Display Name ").append(info.displayName.getString(0)).append(" ");
	    
	    if(info.tooltip != null)
	      sb.append("Tooltip ").append(info.tooltip.getString(0)).append(" ");
	    
	    if(info.description != null)
	      sb.append("Description ").append(info.description.getString(0)).append(" ");
	    
	    if(info.sfncNamespace != null)
	      sb.append("SNCF Namespace ").append(info.sfncNamespace.getString(0)).append(" ");
	    
	    sb.append("DataType ").append(info.featureDataType);
	    
	    return sb.toString();
	  }

}
