/*
 * Receives layer tree events; the layer tree adapters cast their Context to this type, so the
 * hosting context must implement it.
 */
package it.ies.support.Interface;

public interface LayerTreeCallback {

    public void onLayerOptionClicked(String layerTree);
    public void onLayerTreeClicked();
    public void onMainLayerTreeChanged(String treeName, boolean isChecked);
    public void onSingleLayerTreeChanged(String treeName, boolean isChecked);
    public void setLayerTree();
    public void resetLayerTree();
    public void setLayerTreeProject(String projectName);
}
