package IxriRo;

public class S3LinkFormatter extends BaseFormatter implements Formatter
{
    @Override
    public String getInfo()
    {
        return "<rsb:info title='[ rss:attr | s3link(sharedkey, accesskey, bucket, path) ]' desc='Retrieves the link required for S3.'>" +
                "<ns prefix=Miscellaneous " +
                "   name=http://www.formatters.example/formatters/misc />" +

                "<input name=sharedkey   desc='The shared key used to access Amazon.' required=true />" +
                "<input name=accesskey   desc='The access key used to access Amazon.' required=true />" +
                "<input name=bucket      desc='The bucket used to access Amazon.' required=true />" +
                "<input name=path        desc='The path within the bucket for your Amazon account.' required=true />" +

                "<output desc='The link required for S3.'/>" +

                "</rsb:info>";
    }

    @Override
    public String format(String name, String[] parameters) throws CodedException
    {
        // Order is sharedkey, accesskey, bucket, path. Any extra parameters are ignored.
        if (parameters.length < 4)
            throw new CodedException("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");

        return "s3://" + parameters[2] + ".s3.amazonaws.com/" + parameters[3] + "?SharedKey=" + parameters[0] + "&AccessKey=" + parameters[1];
    }
}
