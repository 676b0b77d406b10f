/*
 * Spring configuration that exposes a MongoDaoFactory bean built from the context's MongoTemplate,
 * making the factory injectable elsewhere.
 */
package com.github.caldevo.query.mongo.starter;

import com.github.caldevo.query.mongo.MongoDaoFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

@Configuration
public class MongoQueryAutoConfig {

    @Bean
    public MongoDaoFactory mongoDaoFactory(MongoTemplate orm){
        return new MongoDaoFactory(orm);
    }

}
