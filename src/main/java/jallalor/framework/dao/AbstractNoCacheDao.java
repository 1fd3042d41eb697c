/*
 * Gives a domain type plain CRUD and listing calls by forwarding each one to an injected
 * DomainDaoSupport, with no caching step in between. Spring injects the support through the
 * setter, and the PostConstruct init then passes the subclass's domain class to initConfig, so
 * subclasses only have to supply getDomainClass. delete is the one method with logic of its own:
 * it reads the key from the object and checks it before forwarding.
 */
package jallalor.framework.dao;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

import jallalor.framework.dao.config.TableConfig;
import jallalor.framework.dao.util.BaseUtils;

public abstract class AbstractNoCacheDao<T> {

   /**
    * Set by Spring through the setter below; every method here forwards to it.
    */
   protected DomainDaoSupport<T> domainDaoSupport ;

   public abstract Class<T> getDomainClass();

   @Autowired
   public void setDomainDaoSupport(DomainDaoSupport<T> domainDaoSupport) {
      this.domainDaoSupport = domainDaoSupport;
   }

   @PostConstruct
   public void init(){
      // Runs after injection, so the support is already set when it receives the domain class.
      domainDaoSupport.initConfig(getDomainClass());
   }

   public List<T> batchAdd(List<T> list){
      return domainDaoSupport.batchAdd(list);
   }

   public boolean batchDelete(List<T> list){
      return domainDaoSupport.batchDelete(list);
   }

   public List<T> batchUpdate(List<T> list){
      return domainDaoSupport.batchUpdate(list);
   }

   public T add(T t){
      return domainDaoSupport.add(t);
   }

   @Deprecated
   public T update(T t){
      return domainDaoSupport.update(t);
   }

   public T getById(long id){
      return domainDaoSupport.getById(id);
   }

   public T getById(long id, long policyId) { return domainDaoSupport.getById(id, policyId);}

   /**
    * Deletes by the first primary field, and requires that value to be a Long; a null or
    * int-typed value throws instead of deleting.
    */
   public boolean delete(T t){
      TableConfig tableConfig = domainDaoSupport.getTableConfig();
      if (tableConfig == null) {
         throw new RuntimeException("no table config");
      }
      List<String> primaryFields = tableConfig.getPrimaryFields();
      if (CollectionUtils.isEmpty(primaryFields)) {
         throw new RuntimeException("no primary key");
      }
      Object primaryValue = BaseUtils.getProperty(t, primaryFields.get(0));
      if (!(primaryValue instanceof Long)) {
         throw new RuntimeException("primary key is not long");
      }

      // Goes through removeById, so no policy id is sent, and a subclass override of removeById
      // also applies here.
      return this.removeById((long)primaryValue);
   }

   public boolean removeById(long id){
      return domainDaoSupport.deleteById(id);
   }

   public boolean removeById(long id , long policyId){
      return domainDaoSupport.deleteById(id, policyId);
   }

   public List<T> getList(int limit, long offset) {
      // The clause 1 = ? bound to 1 matches every row, so this pages through the whole table using
      // limit and offset.
      return domainDaoSupport.getListByWhere(" 1 = ? ", limit, offset, new Object[] {  1 } );
   }

   public int getCount(){
      return domainDaoSupport.getCountByWhere(" 1=1" , new Object[] { });
   }

   public List<T> getList(){
      return domainDaoSupport.getListByWhere(" 1=1" , new Object[] { } );
   }

   public List<T> getListByIds(long[] ids){
        return domainDaoSupport.getListByIds(ids);
   }

   /**
    * Changes only the column named by key, on the row with the given id, and returns the support's
    * success flag.
    */
   public boolean update(long id, String key, Object value){
      return domainDaoSupport.updateColumn(key, value, id);
   }

}
