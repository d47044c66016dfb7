/*
 * Describes a transition between sections: how the two sides combine (type, order, fusion), its in
 * and out times, and named lists of input and output crops. getDuration turns the type and the
 * times into a single length.
 */
package com.galmelix.zhang.gles20.bean.transation;

import com.galmelix.zhang.gles20.bean.CropParams2;
import com.galmelix.zhang.gles20.consts.RenderConst;

import java.util.List;

public class Transation {

    public enum TransType{
        TransOverlay,//叠加
        TransInTurn//顺序
    }

    public enum TransOrder{
        TransNextDown,//当前在上
        TransNextAbove//后者在上
    }

    private TransType type;

    private TransOrder order;

    private RenderConst.FusionType fusion;

    /**
     * Must stay non-null, because getDuration unboxes inTime for both transition types and outTime
     * for TransInTurn.
     */
    private Integer inTime = 0;

    private Integer outTime = 0;

    /**
     * Input and output lists start as null; the getters return the stored list itself.
     */
    private List<CropParams2> inputs;

    private List<CropParams2> outputs;

    private String inputName;

    private String outputName;

    private String label;

    public TransType getType() {
        return type;
    }

    public void setType(TransType type) {
        this.type = type;
    }

    public TransOrder getOrder() {
        return order;
    }

    public void setOrder(TransOrder order) {
        this.order = order;
    }

    public void setFusion(RenderConst.FusionType fusion) {
        this.fusion = fusion;
    }

    public Integer getInTime() {
        return inTime;
    }

    public void setInTime(Integer inTime) {
        this.inTime = inTime;
    }

    public Integer getOutTime() {
        return outTime;
    }

    public void setOutTime(Integer outTime) {
        this.outTime = outTime;
    }

    public List<CropParams2> getInputs() {
        return inputs;
    }

    public void setInputs(List<CropParams2> inputs) {
        this.inputs = inputs;
    }

    public List<CropParams2> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<CropParams2> outputs) {
        this.outputs = outputs;
    }

    public String getInputName() {
        return inputName;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * TransInTurn plays in and out one after the other, so it takes inTime + outTime: 500 and 300
     * give 800. TransOverlay counts only inTime, so 500 and 300 give 500. A null type gives 0.
     */
    public int getDuration(){
        if(type == TransType.TransInTurn){
            return inTime + outTime;
        }else if(type == TransType.TransOverlay){
            return inTime;
        }else{
            return 0;
        }
    }
}
