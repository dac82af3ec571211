package twister;

import amorphous.Constants;

import cgl.imr.base.Key;
import cgl.imr.base.ReduceOutputCollector;
import cgl.imr.base.ReduceTask;
import cgl.imr.base.SerializationException;
import cgl.imr.base.TwisterException;
import cgl.imr.base.Value;
import cgl.imr.base.impl.JobConf;
import cgl.imr.base.impl.ReducerConf;
import cgl.imr.types.BytesValue;

import java.util.List;

/*
 * This is the reduce class.  It combines the models created by the map 
 * classes.  The map classes run the exact transitions and lexicon updates
 * using the model from the t-1 and then returns a t model.
 */
public class MorphoReduceTask implements ReduceTask 
{

    public void close()throws TwisterException
    {}

    public void configure(JobConf jc, ReducerConf rc)throws TwisterException
    {}
    
    @Override
    public void reduce(ReduceOutputCollector roc, Key key, List<Value> values)
            throws TwisterException
    {
        //Combine all the models from the map task
        if(!(values.size()>0))
            throw new TwisterException("Reduce called with no values");
        // Every partial model from the mappers is added into this one and emitted under the
        // incoming key.
        ModelPack finalResult = new ModelPack();
        try
        {
            for (int i = 0; i < values.size(); i++)
            {
                //Get the model
                ModelPack model = new ModelPack();
                BytesValue val = (BytesValue) values.get(i);
                model.fromBytes(val.getBytes());
                //Get counts, frequency etc. of this model and add to the final model.
                finalResult.add(model);                
            }            
            finalResult.setAction(Constants.RETURN_RESULT_ACTION);
            //Collect the result
            roc.collect(key, new BytesValue(finalResult.getBytes()));
        }  
        catch (SerializationException ex)
        {
            // A serialisation failure fails the reduce, so the driver stops instead of going on
            // without this key's result.
            throw new TwisterException(ex);
        }
    }    
}
